/*
 * Serves the winch control page and four JSON read operations, all backed by the device registered
 * as "Winch_winch" in the injected DeviceManager. Each request first resolves and caches the
 * WinchDevice, then logs its URI and query string to that device. Without an "op" parameter it
 * renders an HTML page that loads the winch script and stylesheet from the resource servlet's
 * paths. With one, it writes the result of the matching device print method as the response body.
 */
package com.taldanix.winch.web;

import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.web.HtmlPageRegulus;
import com.taldanix.regulus.web.NavMenu;
import com.taldanix.regulus.web.RegulusAuthenticatedServlet;
import com.taldanix.util.Dependency;
import com.taldanix.winch.services.WinchDevice;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "WinchServlet", urlPatterns = "/winch/winch.html")
@NavMenu("Operate/Winch")
public class WinchServlet extends RegulusAuthenticatedServlet {

    @Dependency
    @StartWhen(ServiceState.Running)
    DeviceManager deviceManager;

    /**
     * Holds the device after the first successful lookup; compareAndSet(null, ...) keeps whichever
     * thread stored first, while racing first requests each use their own lookup result for that
     * request.
     */
    private final AtomicReference<WinchDevice> winchDev = new AtomicReference<>();

    private static final String pageName = "Winch Control and Status";

    @Override
    protected void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final String prefix = "/winch/";

        WinchDevice wd;
        if ((wd = winchDev.get()) == null) {
            // Casting null is allowed, so the null check can follow the cast; a device of another
            // type would fail here with ClassCastException.
            Device dev = deviceManager.getDevice("Winch_winch");
            wd = (WinchDevice) dev;
            if (dev == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "winch device is not accessible");
                return;
            }
            winchDev.compareAndSet(null, wd);
        }

        {
            StringBuilder sb = new StringBuilder();
            sb.append("processRequest for uri=").append(request.getRequestURI());
            String qs = request.getQueryString();
            if (qs != null) {
                sb.append(" query=").append(qs);
            }
            wd.inform("servlet", sb.toString());
        }

        final String op = request.getParameter("op");
        if (op == null) {  //Show the winch.html Page
            // The anonymous subclass adds only a script tag; with the prefix its src becomes
            // "/winch/js/winchpg.js", a path served by WinchResourcesServlet.
            new HtmlPageRegulus(request, response, pageName, context, getUser()) {
                @Override
                protected void body() throws IOException {
                    ap().append("\n<script type=text/javascript src='").append(prefix).append("js/winchpg.js").append("'></script>\n");
                }
            }.addCssPage(prefix + "css/winch.css").page();
        } else {
            //execute an operation of some kind
            final StringBuilder output = new StringBuilder();
            // The whole body is built before the writer is opened, so an unknown op can still
            // return 404 after being logged.
            switch (op) {
                case "readconfig":
                    output.append(wd.printFullStatus());
                    break;
                case "readmodel":
                    output.append(wd.printWinchModel());
                    break;
                case "readall":
                    output.append(wd.printAllModelSettings());
                    break;
                case "defaultmodels":
                    output.append(wd.getDefaultModelsJSON());
                    break;
                default:
                    severe("No such operation supported on the winch servlet: op=" + op);
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such operation: op=" + op);
                    return;
            }

            try (PrintWriter out = response.getWriter()) {
                response.setContentType("application/json");
                out.write(output.toString());
                out.flush();
            } catch (IOException ex) {
                response.setContentLength(0);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PrintWriter IOException");
            }
        }
    }

    @Override
    public String getServletInfo() {
        return pageName;
    }
}
