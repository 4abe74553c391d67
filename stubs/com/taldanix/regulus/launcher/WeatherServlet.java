// Stand-in for the public weather service that WinchDevice asks for the surface pressure and temperature
// (its setting weatherServiceUrl): the launcher's Jetty serves it at /data/2.5/weather, and it answers
// with the simulated installation's surface conditions, pressure in hPa and temperature in K.
package com.taldanix.regulus.launcher;

import com.taldanix.regulus.amps.SimulatedWinchInstallation;
import java.io.IOException;
import java.util.Locale;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "WeatherServlet", urlPatterns = "/data/2.5/weather")
public class WeatherServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getParameter("lat") == null || request.getParameter("lon") == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "lat and lon are required");
			return;
		}
		// 0.1 kPa is 1 hPa; 0.1 C to K.
		response.setContentType("application/json");
		response.getWriter().print(String.format(Locale.ROOT, "{\"main\":{\"pressure\":%d,\"temp\":%.2f}}",
				SimulatedWinchInstallation.SURFACE_PRESSURE, SimulatedWinchInstallation.SURFACE_TEMPERATURE / 10.0 + 273.15));
	}
}
