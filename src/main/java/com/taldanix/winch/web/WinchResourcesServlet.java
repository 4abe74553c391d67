/*
 * Serves static files for the winch web pages, reading them from the classpath or from a directory
 * under the user's home, depending on a flag that a request to the setting path can change while
 * running. processRequest matches the request URI against the pattern and sets the caching and
 * content-type headers. It then opens the file through getInputStream and copies it to the
 * response with the inner Bridge. A file that cannot be opened gives 404, and a failed copy gives
 * 500. Other URIs either update the flag, when they contain "setting", or are redirected to the
 * site root.
 */
package com.taldanix.winch.web;

import com.taldanix.logging.Logger;
import com.taldanix.regulus.web.RegulusAuthenticatedServlet;
import com.taldanix.util.FileUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "WinchResourcesServlet", urlPatterns = {"/winch/html/*", "/winch/img/*", "/winch/js/*", "/winch/css/*", "/winch/setting/*"})
public class WinchResourcesServlet extends RegulusAuthenticatedServlet {

    private final String PATH = "PATH";
    // The named group captures everything after "/winch/". For example, "/winch/js/winchpg.js"
    // yields "js/winchpg.js", which is used unchanged as both the classpath resource name and the
    // relative file path. The dot before the extension group is unescaped, so it matches any
    // character; this is how a name like "data/x.json" passes through the "on" alternative. find()
    // is used, so the match need not start at the beginning of the URI.
    private final String regex = String.format("/winch/(?<%s>(?:html|img|js|css|data)/(?:[\\w.-]*.(?:html|svg|png|jpe?g|gif|js|on|css)))", PATH);
    // A Pattern may be shared by request threads; each request makes its own Matcher.
    private final Pattern pattern = Pattern.compile(regex);

    // volatile so that a value set by a setting request on one thread is seen by file requests on
    // other threads.
    private volatile boolean useFilesystem = false;
    // Private and never reassigned in this class, so every matched response gets "no-store"; when
    // true the header would be max-age=259200, three days in seconds.
    private boolean useCache = false;

    private static final String DEFAULT_FILESYSTEM_PATH = "~/Regulus/winch/";
    // Computed once when the class loads, so the base directory stays the same for the life of the
    // servlet.
    private static final Path filesystemPath = Paths.get(FileUtilities.expand(DEFAULT_FILESYSTEM_PATH));

    protected static Path formatPathWithDefault(String filename) {
        return filesystemPath.resolve(filename);
    }

    // Pairs one input stream with one response stream so that a single try-with-resources in
    // processRequest releases both, even when stream() throws.
    private class Bridge implements AutoCloseable {

        InputStream input;
        OutputStream output;

        public Bridge(InputStream in, OutputStream out) {
            this.input = in;
            this.output = out;
        }

        /**
         * Reads up to 10240 bytes at a time until the input channel reports end of stream and
         * returns the total written. Closing these channels also closes the underlying streams, so
         * Bridge.close later closes them a second time.
         */
        public final long stream() throws IOException {
            try (ReadableByteChannel inputChannel = Channels.newChannel(input);
                    WritableByteChannel outputChannel = Channels.newChannel(output);) {

                ByteBuffer buffer = ByteBuffer.allocateDirect(10240);
                long sentByteCnt = 0;
                while ((inputChannel.read(buffer)) != -1) {
                    // flip turns the bytes just read into the readable region, and clear resets
                    // the buffer for the next read; a read that returns 0 just loops again.
                    buffer.flip();
                    sentByteCnt += outputChannel.write(buffer);
                    buffer.clear();
                }

                return sentByteCnt;
            }
        }

        @Override
        public void close() throws Exception {
            input.close();
            output.close();
        }

    }

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final Matcher m = pattern.matcher(request.getRequestURI());
        if (m.find()) {
            final String requestFile = m.group(PATH);

            response.addHeader("Cache-Control", useCache ? "max-age=" + TimeUnit.DAYS.toSeconds(3) : "no-store");
            // The type comes from the file extension and is set before any body bytes are written,
            // while headers can still change.
            response.setContentType(getContentType(requestFile));

            InputStream in = null;
            try {
                in = getInputStream(requestFile);
            } catch (Throwable t) {
                response.setContentLength(0);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found: " + m.group(PATH));
            }
            if (in != null) {
                try (Bridge b = new Bridge(in, response.getOutputStream())) {
                    long bytes = b.stream();
                    inform(Logger.hereMethod(), "sent", bytes);
                } catch (Exception ex) {
                    response.setContentLength(0);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } else if (request.getRequestURI().contains("setting")) {
            Map<String, String[]> args = request.getParameterMap();

            if (args.containsKey("useFilesystem")) {
                String[] arg = args.get("useFilesystem");
                this.useFilesystem = Boolean.valueOf(arg[0]);
                System.out.println("useFilesystem:" + useFilesystem);
            }
        } else {
            response.sendRedirect("/");
        }
    }

    // A classpath lookup returns null on a miss, which is turned into IOException so both sources
    // report a missing file the same way; Files.newInputStream throws on its own when the file is
    // absent.
    private InputStream getInputStream(String resource) throws IOException {
        InputStream stream = null;
        if (!useFilesystem) {
            stream = this.getClass().getClassLoader().getResourceAsStream(resource);
            if (stream == null) {
                throw new IOException();
            }
        } else {
            stream = Files.newInputStream(formatPathWithDefault(resource), StandardOpenOption.READ);
        }
        return stream;
    }

    // Anything not matched here, including .html, falls back to HTML with UTF-8; .js and .json do
    // not clash because endsWith compares the whole suffix.
    private static final String getContentType(String fileName) {
        String contentType = "text/html;charset=UTF-8";

        if (fileName.endsWith(".png")) {
            contentType = "image/png";
        } else if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")) {
            contentType = "image/jpeg";
        } else if (fileName.endsWith(".gif")) {
            contentType = "image/gif";
        } else if (fileName.endsWith(".css")) {
            contentType = "text/css";
        } else if (fileName.endsWith(".js")) {
            contentType = "text/javascript";
        } else if (fileName.endsWith(".svg")) {
            contentType = "image/svg+xml";
        } else if (fileName.endsWith(".json")) {
            contentType = "application/json";
        }
        return contentType;
    }

    @Override
    public String getServletInfo() {
        return "Winch Web Resources";
    }
}
