// Stand-in for the host's page frame com.taldanix.regulus.web.HtmlPageRegulus: a plain HTML page with
// the title, the CSS links and what body() appends.
package com.taldanix.regulus.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HtmlPageRegulus {
	private final HttpServletResponse response;
	private final String title;
	private final List<String> cssPages = new ArrayList<>();
	private final StringBuilder body = new StringBuilder();

	public HtmlPageRegulus(HttpServletRequest request, HttpServletResponse response, String title, Object context,
			String user) {
		this.response = response;
		this.title = title;
	}

	protected abstract void body() throws IOException;

	protected StringBuilder ap() {
		return body;
	}

	public HtmlPageRegulus addCssPage(String href) {
		cssPages.add(href);
		return this;
	}

	public void page() throws IOException {
		body();
		StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title>\n");
		for (String css : cssPages)
			sb.append("<link rel=\"stylesheet\" href=\"").append(css).append("\">\n");
		sb.append("</head><body>\n<h1>").append(title).append("</h1>\n").append(body).append("\n</body></html>\n");
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(sb.toString());
	}
}
