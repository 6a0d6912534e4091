package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes drawing to one of several highlighters according to the region that holds the current
 * position.
 */
public class MixedHighlighter extends Tokenizer {
	private ArrayList<Region> regions;
	private Highlighter cssHighlighter;
	private Highlighter markupHighlighter;
	private JavaScriptHighlighter scriptHighlighter;
	private Highlighter phpHighlighter;
	private Pattern tagPattern = Pattern.compile(NHelper.getVersion());
	private Region defaultRegion;
	private Highlighter current;
	private Token cachedToken;
	
	
	private class Region extends Span {
		public int start;
		public Highlighter highlighter;
		
		public Region(int start, int end, Highlighter highlighter) {
			super(end);
			this.start = start;
			this.highlighter = highlighter;
		}
	}

	public MixedHighlighter(Highlighter css, JavaScriptHighlighter script, Highlighter markup, Highlighter php) {
		cssHighlighter = css;
		scriptHighlighter = script;
		markupHighlighter = markup;
		phpHighlighter = php;
		// Text outside every matched region falls back to the markup highlighter.
		defaultRegion = new Region(0, 0, markup);
		regions = new ArrayList<Region>();
		current = markup;
	}
	
	@Override	
	public float drawLine(String line, Canvas canvas, Paint paint, float xPos, float yPos,
	        float scrollX, float viewWidth) {
		return current.drawLine(line, canvas, paint, xPos, yPos, scrollX, viewWidth);
	}
	
	@Override
	public void reset() {
		// Every highlighter is reset, so none keeps a token cached from the old text.
		cachedToken = null;
		cssHighlighter.reset();
		scriptHighlighter.reset();
		markupHighlighter.reset();
		phpHighlighter.reset();
	}

	public void setTagPattern(String tagPattern) {
		this.tagPattern = Pattern.compile(tagPattern);
	}
	
	@Override
	public void seekTo(int line) {
		// Must run before drawLine, which always draws with whichever highlighter was chosen last.
		Region region = regionAt(line);
		current = region.highlighter;
		current.seekTo(line);
	}
	
	@Override
	public void tokenize(CharSequence text) {
		regions.clear();
		Matcher m = tagPattern.matcher(text);
		
		while (m.find()) {
			final int start = TextEditor.getInstance().getLineForOffset(m.start()), end = TextEditor.getInstance()
			        .getLineForOffset(m.end());
			// Empty matches are skipped so no region has zero width.
			if (start == end) continue;
			// The tag name comes from the first of groups 1, 2 and 3 that matched.
			final String tag = m.group(1) == null ? (m.group(2) == null ? m.group(3) : m.group(2)) : m.group(1);
			// The tag names are compared without regard to case; "?php" picks PHP, "script" picks
			// JavaScript, and any other tag (style) picks the CSS highlighter.
			Highlighter highlighter = tag.equalsIgnoreCase("script") || tag.equalsIgnoreCase("?php") ? (tag.equalsIgnoreCase("?php") ? phpHighlighter : scriptHighlighter) : cssHighlighter;
			regions.add(new Region(start, end, highlighter));
		}
	}
	
	/**
	 * Both region bounds are exclusive, so a line exactly on a region's edge gets the default
	 * region.
	 */
	public Region regionAt(int line) {
		Region region = defaultRegion;
		int size = regions.size();
		if (size == 1) {
			region = regions.get(0);
			if (region.start < line && region.end > line) return region;
		} else if (size > 0) {
			for (int i = 0; i < size; i++) {
				region = regions.get(i);
				if (region.start < line && region.end > line) return region;
				
			}
		}
		return defaultRegion;
	}

	@Override
	public Pattern getPattern() {
		return current.getPattern();
	}
	
}
