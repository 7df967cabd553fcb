/*
 * Collects the plain text of HTML read from a Reader by acting as the Swing HTML parser's
 * callback. parse clears the buffer and hands the input to ParserDelegator, which calls the handle
 * methods in document order. Text chunks are appended as they come, a tag that breaks flow adds
 * one newline, and getText returns the buffer trimmed.
 */
package com.bravevex.rmsis.util;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/** Plain text of an HTML fragment (rich text fields), a line break where a block starts. */
public class HtmlToText extends HTMLEditorKit.ParserCallback {
	private final StringBuilder text = new StringBuilder();

	public void parse(Reader in) throws IOException {
		text.setLength(0);
		// The TRUE flag tells the parser to ignore any charset the document declares, so the
		// Reader's own decoding is kept.
		new ParserDelegator().parse(in, this, Boolean.TRUE);
	}

	@Override
	public void handleText(char[] data, int pos) {
		text.append(data);
	}

	@Override
	public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
		breakLine(tag);
	}

	@Override
	public void handleEndTag(HTML.Tag tag, int pos) {
		breakLine(tag);
	}

	@Override
	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
		breakLine(tag);
	}

	private void breakLine(HTML.Tag tag) {
		// A newline is added only after some text and never after another newline, so "a</p><p>b"
		// gives "a\nb" and a block tag at the very start adds nothing.
		if(tag.breaksFlow() && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
			text.append('\n');
		}
	}

	public String getText() {
		return text.toString().trim();
	}
}
