// Stand-in for the host's servlet base com.taldanix.regulus.web.RegulusAuthenticatedServlet: GET and POST
// go to processRequest. There is no sign-in here: every request is taken as the launcher's user.
package com.taldanix.regulus.web;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RegulusAuthenticatedServlet extends HttpServlet {
	protected Object context;

	protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public String getUser() {
		return "operator";
	}

	private void log(String level, Object... args) {
		StringBuilder sb = new StringBuilder(level).append(' ').append(getClass().getSimpleName()).append(':');
		for (Object a : args)
			sb.append(' ').append(a);
		System.out.println(sb);
	}

	public void inform(Object... args) {
		log("INFO", args);
	}

	public void severe(Object... args) {
		log("SEVERE", args);
	}
}
