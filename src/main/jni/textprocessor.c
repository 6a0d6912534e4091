#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/*
 * The editor's text buffer behind com.fensabex.jni.TextProcessor. Text is kept as UTF-16, so every
 * offset is an index into the Java string of getText(). Lines split on '\n' only; line i starts at
 * lines[i]. selectionStart is the caret, selectionEnd the anchor or -1 for no selection. Calls come
 * from several threads, so every entry holds the buffer's lock, and out-of-range input is clamped.
 */
typedef struct {
	pthread_mutex_t lock;
	jchar *text;
	int len, cap;
	int *lines;
	int lineCount, lineCap;
	int start, end;
	int lineHeight;
} TP;

#define TP_ENTRY(ret, name, ...) JNIEXPORT ret JNICALL \
	Java_com_fensabex_jni_NCodeitJNI_TextProcessor_1##name(JNIEnv *env, jclass cls, jlong ptr, jobject self, ##__VA_ARGS__)
/* A released wrapper passes an address of 0: answer the default. */
#define TP_LOCK(ret) TP *tp = (TP *)(intptr_t)ptr; if (!tp) return ret; pthread_mutex_lock(&tp->lock)
#define TP_UNLOCK() pthread_mutex_unlock(&tp->lock)

static int clamp(jlong v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : (int)v;
}

static int isWordChar(jchar c)
{
	/* '-' keeps string-array whole, '$' keeps PHP variables whole. */
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-'
		|| c == '$' || (c >= 0xC0 && c != 0xD7 && c != 0xF7);
}

static jchar fold(jchar c)
{
	return (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) ? c + 0x20 : c;
}

static void reindex(TP *tp)
{
	int i, n = 1;
	for (i = 0; i < tp->len; i++)
		if (tp->text[i] == '\n')
			n++;
	if (n > tp->lineCap) {
		tp->lineCap = n * 2;
		tp->lines = realloc(tp->lines, tp->lineCap * sizeof(int));
	}
	tp->lines[0] = 0;
	for (i = 0, n = 1; i < tp->len; i++)
		if (tp->text[i] == '\n')
			tp->lines[n++] = i + 1;
	tp->lineCount = n;
}

/* Replaces del chars at `at` with n chars of s; the selection is the caller's business. */
static void splice(TP *tp, int at, int del, const jchar *s, int n)
{
	int size = tp->len - del + n;
	if (size > tp->cap) {
		tp->cap = size * 2 + 16;
		tp->text = realloc(tp->text, tp->cap * sizeof(jchar));
	}
	memmove(tp->text + at + n, tp->text + at + del, (tp->len - at - del) * sizeof(jchar));
	memcpy(tp->text + at, s, n * sizeof(jchar));
	tp->len = size;
	reindex(tp);
}

/* [a,m1) = X, [m1,m2) = M, [m2,b) = Y becomes Y M X. */
static void swap3(TP *tp, int a, int m1, int m2, int b)
{
	jchar *buf = malloc((b - a + 1) * sizeof(jchar));
	memcpy(buf, tp->text + m2, (b - m2) * sizeof(jchar));
	memcpy(buf + b - m2, tp->text + m1, (m2 - m1) * sizeof(jchar));
	memcpy(buf + b - m1, tp->text + a, (m1 - a) * sizeof(jchar));
	memcpy(tp->text + a, buf, (b - a) * sizeof(jchar));
	free(buf);
	reindex(tp);
}

static jchar *getChars(JNIEnv *env, jstring s, int *n)
{
	jchar *buf;
	*n = s ? (*env)->GetStringLength(env, s) : 0;
	buf = malloc((*n + 1) * sizeof(jchar));
	if (*n)
		(*env)->GetStringRegion(env, s, 0, *n, buf);
	return buf;
}

static int lineFor(TP *tp, int offset)
{
	int lo = 0, hi = tp->lineCount - 1;
	while (lo < hi) {
		int mid = (lo + hi + 1) / 2;
		if (tp->lines[mid] <= offset)
			lo = mid;
		else
			hi = mid - 1;
	}
	return lo;
}

static int lineEnd(TP *tp, int line)
{
	return line < tp->lineCount - 1 ? tp->lines[line + 1] - 1 : tp->len;
}

static void deleteSelection(TP *tp)
{
	int lo = tp->start < tp->end ? tp->start : tp->end;
	int hi = tp->start < tp->end ? tp->end : tp->start;
	splice(tp, lo, hi - lo, NULL, 0);
	tp->start = lo;
	tp->end = -1;
}

static void insert(TP *tp, const jchar *s, int n)
{
	if (tp->end > -1)
		deleteSelection(tp);
	splice(tp, tp->start, 0, s, n);
	tp->start += n;
}

/* First and last line of the selection, or the caret's line twice. */
static void selectedLines(TP *tp, int *first, int *last)
{
	int lo = tp->end > -1 && tp->end < tp->start ? tp->end : tp->start;
	int hi = tp->end > tp->start ? tp->end : tp->start;
	*first = lineFor(tp, lo);
	*last = lineFor(tp, hi);
}

static void wordBounds(TP *tp, int offset, int *from, int *to)
{
	*from = *to = clamp(offset, 0, tp->len);
	if (offset < 0 || offset >= tp->len || !isWordChar(tp->text[offset]))
		return;
	while (*from > 0 && isWordChar(tp->text[*from - 1]))
		(*from)--;
	while (*to < tp->len && isWordChar(tp->text[*to]))
		(*to)++;
}

JNIEXPORT jlong JNICALL Java_com_fensabex_jni_NCodeitJNI_new_1TextProcessor(JNIEnv *env, jclass cls)
{
	TP *tp = calloc(1, sizeof(TP));
	pthread_mutex_init(&tp->lock, NULL);
	tp->cap = tp->lineCap = 16;
	tp->text = calloc(tp->cap, sizeof(jchar));
	tp->lines = calloc(tp->lineCap, sizeof(int));
	tp->lineCount = 1;
	tp->end = -1;
	tp->lineHeight = 20;
	return (jlong)(intptr_t)tp;
}

JNIEXPORT void JNICALL Java_com_fensabex_jni_NCodeitJNI_delete_1TextProcessor(JNIEnv *env, jclass cls, jlong ptr)
{
	TP *tp = (TP *)(intptr_t)ptr;
	if (!tp)
		return;
	pthread_mutex_destroy(&tp->lock);
	free(tp->text);
	free(tp->lines);
	free(tp);
}

TP_ENTRY(void, setText, jstring s)
{
	int n;
	jchar *buf = getChars(env, s, &n);
	TP_LOCK();
	splice(tp, 0, tp->len, buf, n);
	tp->start = 0;
	tp->end = -1;
	TP_UNLOCK();
	free(buf);
}

TP_ENTRY(jstring, getText)
{
	TP_LOCK((*env)->NewStringUTF(env, ""));
	jstring r = (*env)->NewString(env, tp->text, tp->len);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getTextLength)
{
	TP_LOCK(0);
	jint r = tp->len;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jchar, getCharAt, jlong offset)
{
	TP_LOCK(0);
	jchar r = offset >= 0 && offset < tp->len ? tp->text[offset] : 0;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jchar, getCharBeforeCursor)
{
	TP_LOCK(0);
	jchar r = tp->start > 0 ? tp->text[tp->start - 1] : 0;
	TP_UNLOCK();
	return r;
}

/* The char just typed, before the caret, as getCharBeforeCursor. */
TP_ENTRY(jchar, getCurrentChar)
{
	TP_LOCK(0);
	jchar r = tp->start > 0 ? tp->text[tp->start - 1] : 0;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jstring, getWordAt, jint offset)
{
	int from, to;
	TP_LOCK((*env)->NewStringUTF(env, ""));
	wordBounds(tp, offset, &from, &to);
	jstring r = (*env)->NewString(env, tp->text + from, to - from);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(void, getWordBoundries, jint offset, jintArray out)
{
	jint r[2];
	int from, to;
	TP_LOCK();
	wordBounds(tp, offset, &from, &to);
	TP_UNLOCK();
	r[0] = from;
	r[1] = to;
	if (out && (*env)->GetArrayLength(env, out) >= 2)
		(*env)->SetIntArrayRegion(env, out, 0, 2, r);
}

TP_ENTRY(jstring, getWordAtCursor)
{
	int from, to;
	TP_LOCK((*env)->NewStringUTF(env, ""));
	wordBounds(tp, tp->start, &from, &to);
	jstring r = (*env)->NewString(env, tp->text + from, to - from);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jstring, getWordBeforeCursor)
{
	TP_LOCK((*env)->NewStringUTF(env, ""));
	int from = tp->start;
	while (from > 0 && isWordChar(tp->text[from - 1]))
		from--;
	jstring r = (*env)->NewString(env, tp->text + from, tp->start - from);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jstring, getSelection)
{
	TP_LOCK((*env)->NewStringUTF(env, ""));
	int lo = tp->end < tp->start ? tp->end : tp->start;
	int hi = tp->end < tp->start ? tp->start : tp->end;
	jstring r = tp->end > -1 ? (*env)->NewString(env, tp->text + lo, hi - lo) : (*env)->NewStringUTF(env, "");
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getSelectionStart)
{
	TP_LOCK(0);
	jint r = tp->start;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getSelectionEnd)
{
	TP_LOCK(-1);
	jint r = tp->end;
	TP_UNLOCK();
	return r;
}

/* Moves the caret only; the anchor stays. */
TP_ENTRY(jint, setSelectionStart, jint offset)
{
	TP_LOCK(0);
	jint r = tp->start = clamp(offset, 0, tp->len);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, setSelectionEnd, jint offset)
{
	TP_LOCK(-1);
	jint r = tp->end = offset == -1 ? -1 : clamp(offset, 0, tp->len);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(void, removeSelection)
{
	TP_LOCK();
	tp->end = -1;
	TP_UNLOCK();
}

/* Deletes the selection, or with none works as Backspace. */
TP_ENTRY(void, deleteSelectedText)
{
	TP_LOCK();
	if (tp->end > -1) {
		deleteSelection(tp);
	} else if (tp->start > 0) {
		splice(tp, tp->start - 1, 1, NULL, 0);
		tp->start--;
	}
	TP_UNLOCK();
}

TP_ENTRY(void, insertText_1_1SWIG_10, jstring s)
{
	int n;
	jchar *buf = getChars(env, s, &n);
	TP_LOCK();
	insert(tp, buf, n);
	TP_UNLOCK();
	free(buf);
}

TP_ENTRY(void, insertText_1_1SWIG_11, jint c)
{
	jchar ch = (jchar)c;
	TP_LOCK();
	insert(tp, &ch, 1);
	TP_UNLOCK();
}

/* Inserts before the line's '\n' (at 0 for a negative line); offsets at or after the point move. */
TP_ENTRY(void, insertTextAfterLine, jstring s, jlong line)
{
	int n;
	jchar *buf = getChars(env, s, &n);
	TP_LOCK();
	int at = line < 0 ? 0 : lineEnd(tp, clamp(line, 0, tp->lineCount - 1));
	splice(tp, at, 0, buf, n);
	if (tp->start >= at)
		tp->start += n;
	if (tp->end >= at)
		tp->end += n;
	TP_UNLOCK();
	free(buf);
}

/* Removes the line with its '\n' (the last line with the one before it); the caret goes to the
 * start of the line now at that index. */
TP_ENTRY(void, deleteLine, jlong line)
{
	TP_LOCK();
	int l = clamp(line, 0, tp->lineCount - 1);
	if (tp->lineCount == 1)
		splice(tp, 0, tp->len, NULL, 0);
	else if (l < tp->lineCount - 1)
		splice(tp, tp->lines[l], tp->lines[l + 1] - tp->lines[l], NULL, 0);
	else
		splice(tp, tp->lines[l] - 1, tp->len - tp->lines[l] + 1, NULL, 0);
	tp->start = tp->lines[clamp(l, 0, tp->lineCount - 1)];
	tp->end = -1;
	TP_UNLOCK();
}

/* Moves the selected lines (or the caret's line) past the line above or below; the selection
 * moves with its text. */
TP_ENTRY(void, swapLineAndSelection, jboolean up)
{
	int first, last, shift;
	TP_LOCK();
	selectedLines(tp, &first, &last);
	if (up && first > 0) {
		shift = -(tp->lines[first] - tp->lines[first - 1]);
		swap3(tp, tp->lines[first - 1], tp->lines[first] - 1, tp->lines[first], lineEnd(tp, last));
	} else if (!up && last < tp->lineCount - 1) {
		shift = lineEnd(tp, last + 1) - lineEnd(tp, last);
		swap3(tp, tp->lines[first], lineEnd(tp, last), tp->lines[last + 1], lineEnd(tp, last + 1));
	} else {
		shift = 0;
	}
	tp->start += shift;
	if (tp->end > -1)
		tp->end += shift;
	TP_UNLOCK();
}

/* Swaps the text of two lines; the caret keeps its column on line2 if up, else on line1. */
TP_ENTRY(void, swapLines, jlong line1, jlong line2, jboolean up)
{
	TP_LOCK();
	int a = clamp(line1, 0, tp->lineCount - 1), b = clamp(line2, 0, tp->lineCount - 1);
	int lo = a < b ? a : b, hi = a < b ? b : a;
	if (lo != hi) {
		int column = tp->start - tp->lines[lineFor(tp, tp->start)];
		int target = up ? b : a;
		swap3(tp, tp->lines[lo], lineEnd(tp, lo), tp->lines[hi], lineEnd(tp, hi));
		tp->start = tp->lines[target] + column;
		if (tp->start > lineEnd(tp, target))
			tp->start = lineEnd(tp, target);
	}
	TP_UNLOCK();
}

/* One '\t' at the start of every selected line; the selection grows to keep covering them. */
TP_ENTRY(void, indentSelection)
{
	int first, last, l, lo, hi, loShift = 0, hiShift = 0;
	jchar tab = '\t';
	TP_LOCK();
	selectedLines(tp, &first, &last);
	lo = tp->end > -1 && tp->end < tp->start ? tp->end : tp->start;
	hi = tp->end > tp->start ? tp->end : tp->start;
	for (l = last; l >= first; l--) {
		loShift += tp->lines[l] < lo;
		hiShift += tp->lines[l] <= hi;
		splice(tp, tp->lines[l], 0, &tab, 1);
	}
	if (tp->end > -1 && tp->end < tp->start) {
		tp->end += loShift;
		tp->start += hiShift;
	} else {
		tp->start += tp->end > -1 ? loShift : hiShift;
		if (tp->end > -1)
			tp->end += hiShift;
	}
	TP_UNLOCK();
}

TP_ENTRY(jstring, getLine, jlong line)
{
	TP_LOCK((*env)->NewStringUTF(env, ""));
	jstring r = line < 0 || line >= tp->lineCount ? (*env)->NewStringUTF(env, "")
		: (*env)->NewString(env, tp->text + tp->lines[line], lineEnd(tp, line) - tp->lines[line]);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getLineCount)
{
	TP_LOCK(1);
	jint r = tp->lineCount;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getLineStart, jlong line)
{
	TP_LOCK(0);
	jint r = tp->lines[clamp(line, 0, tp->lineCount - 1)];
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getLineStartOffset, jlong line)
{
	TP_LOCK(0);
	jint r = tp->lines[clamp(line, 0, tp->lineCount - 1)];
	TP_UNLOCK();
	return r;
}

/* Takes a line: the offset of its '\n', or the text length on the last line. */
TP_ENTRY(jint, getLineEnd, jint line)
{
	TP_LOCK(0);
	jint r = lineEnd(tp, clamp(line, 0, tp->lineCount - 1));
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getLineForOffset, jint offset)
{
	TP_LOCK(0);
	jint r = lineFor(tp, offset);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getCurrentLine)
{
	TP_LOCK(0);
	jint r = lineFor(tp, tp->start);
	TP_UNLOCK();
	return r;
}

TP_ENTRY(void, setLineHeight, jint height)
{
	TP_LOCK();
	tp->lineHeight = height > 0 ? height : 1;
	TP_UNLOCK();
}

TP_ENTRY(jint, getLineHeight)
{
	TP_LOCK(1);
	jint r = tp->lineHeight;
	TP_UNLOCK();
	return r;
}

/* The baseline of the line, which is its bottom. */
TP_ENTRY(jint, getLineTop, jint line)
{
	TP_LOCK(0);
	jint r = (line + 1) * tp->lineHeight;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getCharCount, jstring s, jchar c)
{
	int n, i;
	jint r = 0;
	jchar *buf = getChars(env, s, &n);
	for (i = 0; i < n; i++)
		r += buf[i] == c;
	free(buf);
	return r;
}

/* The space/tab run starting at the caret, or ending just before it when backward. */
TP_ENTRY(jint, getCurrentWhiteSpaceCount, jboolean backward)
{
	jint r = 0;
	TP_LOCK(0);
	if (backward)
		while (tp->start - r > 0 && (tp->text[tp->start - r - 1] == ' ' || tp->text[tp->start - r - 1] == '\t'))
			r++;
	else
		while (tp->start + r < tp->len && (tp->text[tp->start + r] == ' ' || tp->text[tp->start + r] == '\t'))
			r++;
	TP_UNLOCK();
	return r;
}

TP_ENTRY(jint, getIndentionWhitespaceCount, jstring s)
{
	int n;
	jint r = 0;
	jchar *buf = getChars(env, s, &n);
	while (r < n && (buf[r] == ' ' || buf[r] == '\t'))
		r++;
	free(buf);
	return r;
}

/* The bracket matching the one at offset-1 (or, backward, the first unmatched opener before it);
 * of a and b the opener is the one in "([{". The selection is untouched. */
TP_ENTRY(jint, getPairOffset, jstring a, jstring b, jint offset, jboolean backward)
{
	int na, nb, i, depth = 0;
	jint r = -1;
	jchar *sa = getChars(env, a, &na), *sb = getChars(env, b, &nb);
	jchar ca = na ? sa[0] : 0, cb = nb ? sb[0] : 0;
	int swap = !(ca == '(' || ca == '[' || ca == '{');
	jchar open = swap ? cb : ca, close = swap ? ca : cb;
	free(sa);
	free(sb);
	if (!na || !nb)
		return -1;
	TP_LOCK(-1);
	for (i = clamp(offset - 1, -1, tp->len); i >= 0 && i < tp->len; i += backward ? -1 : 1) {
		if (tp->text[i] == (backward ? close : open))
			depth++;
		else if (tp->text[i] == (backward ? open : close) && --depth <= 0)
			break;
	}
	if (i >= 0 && i < tp->len && depth == 0)
		r = i;
	TP_UNLOCK();
	return r;
}

/* Case-insensitive search from the given offset. */
TP_ENTRY(jint, find_1_1SWIG_11, jstring needle, jint from)
{
	int n, i, j;
	jint r = -1;
	jchar *buf = getChars(env, needle, &n);
	TP_LOCK(-1);
	for (i = clamp(from, 0, tp->len); n && r < 0 && i + n <= tp->len; i++) {
		for (j = 0; j < n && fold(tp->text[i + j]) == fold(buf[j]); j++)
			;
		if (j == n)
			r = i;
	}
	TP_UNLOCK();
	free(buf);
	return r;
}

/* The nearest c at or before from when backward, at or after it otherwise. */
TP_ENTRY(jint, findFirstOf, jint c, jint from, jboolean backward)
{
	int i;
	jint r = -1;
	TP_LOCK(-1);
	for (i = backward ? (from < tp->len ? from : tp->len - 1) : (from > 0 ? from : 0); i >= 0 && i < tp->len; i += backward ? -1 : 1)
		if (tp->text[i] == c) {
			r = i;
			break;
		}
	TP_UNLOCK();
	return r;
}
