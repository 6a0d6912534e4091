/*
 * Tree/TreeNode half of libncodeit: the symbol tree of code completion. A node is a path segment
 * (methods keep their "(params)"); the tree joins paths with its own separator. One lock guards
 * every tree, so each entry is thread-safe; a load takes it per line and stopLoad only sets a flag.
 * Nodes are kept in a pool and never given back to malloc, so a TreeNode that outlives its node
 * reads a dead (or reused) node, never freed memory.
 *
 * File format (storeToFile, loadFromFile, loadFromAssets), one node per line, parents first:
 *   <sep repeated depth times, 1 at the top>\t<kind: NodeType ordinal>\t<name>[\t<return type>]
 * e.g. with '-':  "-\t2\tjava", "--\t3\tString", "---\t6\tcharAt(int index)\tchar". Other lines
 * are skipped. loadFromAssets reads this format with '-'.
 *
 * findByNameExact takes a name that starts with the separator ("<sep>a<sep>b", as add takes it)
 * as a path from the top, like findByFullPath: AndroidResourceParser asks for ".layout" after '<'.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TNFN(name) JNICALL Java_com_fensabex_intellisense_struct_Tree_##name
#define TNNFN(name) JNICALL Java_com_fensabex_intellisense_struct_TreeNode_##name
#define NODE_MAGIC 0x4e6f6465u
#define TREE_MAGIC 0x54726565u

typedef struct node node;
typedef struct tree tree;

struct node {
	unsigned magic;
	node *parent, *nextFree;
	tree *owner;
	char *name, *ret;
	int kind, implicit, index;
	node **kids;
	int nkids, cap;
};

struct tree {
	unsigned magic;
	int kind, count, cap;
	unsigned generation;
	char sep;
	volatile int stop;
	node root, **all;
};

static pthread_mutex_t treeLock = PTHREAD_MUTEX_INITIALIZER;
static node *freeNodes;

static void *grow(void *array, int *cap, int need, size_t size)
{
	if (need <= *cap)
		return array;
	*cap = need * 2 + 8;
	return realloc(array, *cap * size);
}

static char *dupn(const char *s, size_t n)
{
	char *d = malloc(n + 1);
	memcpy(d, s, n);
	d[n] = 0;
	return d;
}

static tree *as_tree(jlong h)
{
	tree *t = (tree *) (intptr_t) h;
	return t && t->magic == TREE_MAGIC ? t : NULL;
}

static node *as_node(jlong p)
{
	node *n = (node *) (intptr_t) p;
	return n && n->magic == NODE_MAGIC ? n : NULL;
}

static node *node_new(tree *t, node *parent, const char *name, size_t len, int kind, const char *ret, int implicit)
{
	node *n = freeNodes;
	if (n)
		freeNodes = n->nextFree;
	else
		n = malloc(sizeof(node));
	memset(n, 0, sizeof(node));
	n->magic = NODE_MAGIC;
	n->owner = t;
	n->parent = parent;
	n->name = dupn(name, len);
	n->ret = strdup(ret);
	n->kind = kind;
	n->implicit = implicit;
	parent->kids = grow(parent->kids, &parent->cap, parent->nkids + 1, sizeof(node *));
	parent->kids[parent->nkids++] = n;
	t->all = grow(t->all, &t->cap, t->count + 1, sizeof(node *));
	n->index = t->count;
	t->all[t->count++] = n;
	return n;
}

/* Frees the children of n (recursively); n itself stays. */
static void clear_kids(node *n)
{
	tree *t = n->owner;
	int i;
	for (i = 0; i < n->nkids; i++) {
		node *k = n->kids[i];
		clear_kids(k);
		t->all[k->index] = t->all[--t->count];
		t->all[k->index]->index = k->index;
		free(k->name);
		free(k->ret);
		free(k->kids);
		k->magic = 0;
		k->nextFree = freeNodes;
		freeNodes = k;
	}
	n->nkids = 0;
	t->generation++;
}

/* The first child named name[0..len) of that kind; an implicit parent matches any kind; kind -1 any. */
static node *find_kid(node *parent, const char *name, size_t len, int kind)
{
	int i;
	for (i = 0; i < parent->nkids; i++) {
		node *k = parent->kids[i];
		if (strlen(k->name) == len && memcmp(k->name, name, len) == 0
				&& (kind < 0 || k->kind == kind || k->implicit))
			return k;
	}
	return NULL;
}

/* Splits at sep outside parentheses: returns the length of the segment at s. */
static size_t segment(const char *s, char sep)
{
	size_t i;
	int depth = 0;
	for (i = 0; s[i] && (s[i] != sep || depth > 0); i++) {
		if (s[i] == '(')
			depth++;
		else if (s[i] == ')' && depth > 0)
			depth--;
	}
	return i;
}

/* Adds the named child (or finds the one there); returns the node and whether it is new. */
static node *put(tree *t, node *parent, const char *name, size_t len, int kind, const char *ret, int *added)
{
	node *n = find_kid(parent, name, len, kind);
	*added = n == NULL || n->implicit;
	if (n == NULL)
		return node_new(t, parent, name, len, kind, ret, 0);
	n->kind = kind;
	n->implicit = 0;
	free(n->ret);
	n->ret = strdup(ret);
	return n;
}

static jstring str(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

static char *full_path(node *n)
{
	size_t len = 0;
	node *p;
	char *path, *at;
	for (p = n; p->parent; p = p->parent)
		len += strlen(p->name) + 1;
	len -= len > 0;
	path = malloc(len + 1);
	at = path + len;
	*at = 0;
	for (p = n; p->parent; p = p->parent) {
		size_t l = strlen(p->name);
		at -= l;
		memcpy(at, p->name, l);
		if (at > path)
			*--at = n->owner->sep;
	}
	return path;
}

typedef struct {
	JNIEnv *env;
	jclass nodeClass;
	jmethodID ctor, add;
	jobject list;
	int max, count;
} results;

/* Starts an ArrayList of TreeNode, the class loaded by the loader of the calling class. */
static void results_init(results *r, JNIEnv *env, jclass self, int max)
{
	jclass cls = (*env)->FindClass(env, "java/lang/Class");
	jclass loaderCls = (*env)->FindClass(env, "java/lang/ClassLoader");
	jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
	jobject loader = (*env)->CallObjectMethod(env, self,
		(*env)->GetMethodID(env, cls, "getClassLoader", "()Ljava/lang/ClassLoader;"));
	r->env = env;
	r->max = max;
	r->count = 0;
	r->nodeClass = (jclass) (*env)->CallObjectMethod(env, loader,
		(*env)->GetMethodID(env, loaderCls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
		str(env, "com.fensabex.intellisense.struct.TreeNode"));
	r->ctor = (*env)->GetMethodID(env, r->nodeClass, "<init>",
		"(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
	r->add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	r->list = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
}

/* Appends a TreeNode for n; false once max is reached. */
static int results_add(results *r, node *n)
{
	JNIEnv *env = r->env;
	char *path, *open, *close, *inner;
	jstring params;
	jobject obj;
	if (r->count >= r->max)
		return 0;
	path = full_path(n);
	open = strchr(n->name, '(');
	close = strrchr(n->name, ')');
	inner = open && close > open ? dupn(open + 1, close - open - 1) : strdup("");
	params = str(env, inner);
	free(inner);
	obj = (*env)->NewObject(env, r->nodeClass, r->ctor, (jlong) (intptr_t) n, str(env, path), str(env, n->name),
		params, n->kind, str(env, n->ret));
	(*env)->CallBooleanMethod(env, r->list, r->add, obj);
	(*env)->DeleteLocalRef(env, obj);
	(*env)->DeleteLocalRef(env, params);
	free(path);
	r->count++;
	return 1;
}

JNIEXPORT jlong TNFN(newTree)(JNIEnv *env, jclass cls, jint kind, jchar sep)
{
	tree *t = calloc(1, sizeof(tree));
	t->magic = TREE_MAGIC;
	t->kind = kind;
	t->sep = (char) sep;
	t->root.owner = t;
	return (jlong) (intptr_t) t;
}

JNIEXPORT jboolean TNFN(add)(JNIEnv *env, jclass cls, jlong h, jstring path, jint kind, jstring unused,
		jstring retType)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	const char *r = retType ? (*env)->GetStringUTFChars(env, retType, NULL) : NULL;
	tree *t;
	int added = 0;
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL && p) {
		node *parent = &t->root;
		const char *s = p;
		while (*s) {
			size_t len = segment(s, t->sep);
			const char *next = s + len + (s[len] ? 1 : 0);
			if (len > 0) {
				if (*next == 0) {
					put(t, parent, s, len, kind, r ? r : "", &added);
					break;
				}
				node *k = find_kid(parent, s, len, -1);
				parent = k ? k : node_new(t, parent, s, len, t->kind, "", 1);
			}
			s = next;
		}
	}
	pthread_mutex_unlock(&treeLock);
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	if (r)
		(*env)->ReleaseStringUTFChars(env, retType, r);
	return added ? JNI_TRUE : JNI_FALSE;
}

enum { BY_PREFIX, BY_NAME, BY_NAME_AND_KIND };

static int walk(results *r, node *n, const char *s, char sep);

static jobject find(JNIEnv *env, jclass self, jlong h, jstring name, int how, int kind, int max)
{
	results r;
	tree *t;
	const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : "";
	size_t len = strlen(s);
	int i;
	results_init(&r, env, self, max);
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL && how == BY_NAME && s[0] == t->sep && s[1] && s[1] != t->sep)
		walk(&r, &t->root, s, t->sep);
	else for (i = 0; (t = as_tree(h)) != NULL && i < t->count; i++) {
		node *n = t->all[i];
		int hit = how == BY_PREFIX ? strncmp(n->name, s, len) == 0 : strcmp(n->name, s) == 0;
		if (hit && (how != BY_NAME_AND_KIND || n->kind == kind) && !results_add(&r, n))
			break;
	}
	pthread_mutex_unlock(&treeLock);
	if (name)
		(*env)->ReleaseStringUTFChars(env, name, s);
	return r.list;
}

JNIEXPORT jobject TNFN(findByName)(JNIEnv *env, jclass cls, jlong h, jstring name, jint max)
{
	return find(env, cls, h, name, BY_PREFIX, 0, max);
}

JNIEXPORT jobject TNFN(findByNameExact)(JNIEnv *env, jclass cls, jlong h, jstring name, jint max)
{
	return find(env, cls, h, name, BY_NAME, 0, max);
}

JNIEXPORT jobject TNFN(findByNameAndType)(JNIEnv *env, jclass cls, jlong h, jstring name, jint kind, jint max)
{
	return find(env, cls, h, name, BY_NAME_AND_KIND, kind, max);
}

/* Adds every node below n whose path from n is the rest of s. */
static int walk(results *r, node *n, const char *s, char sep)
{
	size_t len;
	int i;
	while (*s == sep)
		s++;
	if (*s == 0)
		return results_add(r, n);
	len = segment(s, sep);
	for (i = 0; i < n->nkids; i++) {
		node *k = n->kids[i];
		if (strlen(k->name) == len && memcmp(k->name, s, len) == 0 && !walk(r, k, s + len, sep))
			return 0;
	}
	return 1;
}

JNIEXPORT jobject TNFN(findByFullPath)(JNIEnv *env, jclass cls, jlong h, jstring path, jint max)
{
	results r;
	tree *t;
	const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : "";
	results_init(&r, env, cls, max);
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL && *s)
		walk(&r, &t->root, s, t->sep);
	pthread_mutex_unlock(&treeLock);
	if (path)
		(*env)->ReleaseStringUTFChars(env, path, s);
	return r.list;
}

JNIEXPORT void TNFN(clear)(JNIEnv *env, jclass cls, jlong h)
{
	tree *t;
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL)
		clear_kids(&t->root);
	pthread_mutex_unlock(&treeLock);
}

JNIEXPORT void TNFN(deleteTree)(JNIEnv *env, jclass cls, jlong h)
{
	tree *t;
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL) {
		clear_kids(&t->root);
		free(t->root.kids);
		free(t->all);
		t->magic = 0;
		free(t);
	}
	pthread_mutex_unlock(&treeLock);
}

JNIEXPORT jint TNFN(getNodeCount)(JNIEnv *env, jclass cls, jlong h)
{
	tree *t;
	int count = 0;
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL)
		count = t->count;
	pthread_mutex_unlock(&treeLock);
	return count;
}

static void store(FILE *f, node *n, char sep, int depth)
{
	int i, d;
	for (i = 0; i < n->nkids; i++) {
		node *k = n->kids[i];
		for (d = 0; d <= depth; d++)
			fputc(sep, f);
		fprintf(f, "\t%d\t%s\t%s\n", k->kind, k->name, k->ret);
		store(f, k, sep, depth + 1);
	}
}

JNIEXPORT void TNFN(storeToFile)(JNIEnv *env, jclass cls, jlong h, jstring path, jchar sep)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "w");
	tree *t;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL)
		return;
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(h)) != NULL)
		store(f, &t->root, (char) sep, 0);
	pthread_mutex_unlock(&treeLock);
	fclose(f);
}

/* A running load: the last node at each depth, so a line's parent is the one above it. */
typedef struct {
	jlong h;
	char sep;
	unsigned generation;
	node **stack;
	int depth, cap;
} loader;

/* Adds one line; false when the load must end (stopLoad, tree gone or changed under it). */
static int load_line(loader *l, char *line)
{
	tree *t;
	char *kind, *name, *ret, *end;
	int depth = 0, ok = 1, added;
	while (line[depth] == l->sep)
		depth++;
	kind = line + depth;
	name = *kind == '\t' ? strchr(kind + 1, '\t') : NULL;
	if (name == NULL || depth == 0)
		return 1;
	*name++ = 0;
	if ((end = strpbrk(name, "\r\n")) != NULL)
		*end = 0;
	ret = strchr(name, '\t');
	if (ret)
		*ret++ = 0;
	if (depth > l->depth + 1)
		depth = l->depth + 1;
	pthread_mutex_lock(&treeLock);
	t = as_tree(l->h);
	if (t == NULL || t->stop || (l->depth > 0 && t->generation != l->generation))
		ok = 0;
	else if (*name) {
		node *parent = depth > 1 ? l->stack[depth - 2] : &t->root;
		int k = (int) strtol(kind + 1, &end, 10);
		l->stack = grow(l->stack, &l->cap, depth, sizeof(node *));
		l->stack[depth - 1] = put(t, parent, name, strlen(name), end == kind + 1 ? t->kind : k,
			ret ? ret : "", &added);
		l->depth = depth;
		l->generation = t->generation;
	}
	pthread_mutex_unlock(&treeLock);
	return ok;
}

static void load_end(loader *l)
{
	tree *t;
	pthread_mutex_lock(&treeLock);
	if ((t = as_tree(l->h)) != NULL)
		t->stop = 0;
	pthread_mutex_unlock(&treeLock);
	free(l->stack);
}

JNIEXPORT void TNFN(loadFromFile)(JNIEnv *env, jclass cls, jlong h, jstring path, jchar sep)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "r");
	loader l = { h, (char) sep };
	char *line = NULL;
	size_t cap = 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL)
		return;
	while (getline(&line, &cap, f) > 0 && load_line(&l, line))
		;
	free(line);
	fclose(f);
	load_end(&l);
}

/* Reads the asset through assets.open(name), an InputStream, in chunks. */
JNIEXPORT void TNFN(loadFromAssets)(JNIEnv *env, jclass cls, jlong h, jstring name, jobject assets)
{
	jobject in;
	jclass inCls;
	jmethodID read;
	jbyteArray chunk;
	jint n;
	loader l = { h, '-' };
	char *buf = NULL, *nl;
	int len = 0, cap = 0, going = 1;
	if (assets == NULL)
		return;
	in = (*env)->CallObjectMethod(env, assets, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, assets),
		"open", "(Ljava/lang/String;)Ljava/io/InputStream;"), name);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return;
	}
	inCls = (*env)->GetObjectClass(env, in);
	read = (*env)->GetMethodID(env, inCls, "read", "([B)I");
	chunk = (*env)->NewByteArray(env, 8192);
	while (going && (n = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
		int start = 0;
		buf = grow(buf, &cap, len + n + 1, 1);
		(*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) buf + len);
		len += n;
		buf[len] = 0;
		while (going && (nl = memchr(buf + start, '\n', len - start)) != NULL) {
			*nl = 0;
			going = load_line(&l, buf + start);
			start = nl + 1 - buf;
		}
		memmove(buf, buf + start, len - start);
		len -= start;
	}
	if (!(*env)->ExceptionCheck(env) && going && len > 0) {
		buf[len] = 0;
		load_line(&l, buf);
	}
	(*env)->ExceptionClear(env);
	(*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inCls, "close", "()V"));
	(*env)->ExceptionClear(env);
	free(buf);
	load_end(&l);
}

JNIEXPORT void TNFN(stopLoad)(JNIEnv *env, jclass cls, jlong h)
{
	tree *t = as_tree(h);
	if (t)
		t->stop = 1;
}

JNIEXPORT jobject TNNFN(getAllChildren)(JNIEnv *env, jclass cls, jlong p, jint max)
{
	results r;
	node *n;
	int i;
	results_init(&r, env, cls, max);
	pthread_mutex_lock(&treeLock);
	for (i = 0; (n = as_node(p)) != NULL && i < n->nkids && results_add(&r, n->kids[i]); i++)
		;
	pthread_mutex_unlock(&treeLock);
	return r.list;
}

JNIEXPORT jint TNNFN(getChildCount)(JNIEnv *env, jclass cls, jlong p)
{
	node *n;
	int count = 0;
	pthread_mutex_lock(&treeLock);
	if ((n = as_node(p)) != NULL)
		count = n->nkids;
	pthread_mutex_unlock(&treeLock);
	return count;
}

JNIEXPORT jstring TNNFN(getFullPath)(JNIEnv *env, jclass cls, jlong p)
{
	node *n;
	char *path = NULL;
	jstring s;
	pthread_mutex_lock(&treeLock);
	if ((n = as_node(p)) != NULL)
		path = full_path(n);
	pthread_mutex_unlock(&treeLock);
	s = str(env, path ? path : "");
	free(path);
	return s;
}

JNIEXPORT void TNNFN(clearChildren)(JNIEnv *env, jclass cls, jlong p)
{
	node *n;
	pthread_mutex_lock(&treeLock);
	if ((n = as_node(p)) != NULL)
		clear_kids(n);
	pthread_mutex_unlock(&treeLock);
}
