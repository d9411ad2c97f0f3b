package com.branovia.es.communication.longpoll;

import com.branovia.es.VLinkNetworkEventListener;
import com.branovia.es.communication.VlinkAuthorizationService;
import com.branovia.es.communication.WebProtocolValidationService;
import com.branovia.es.logging.MdcHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(asyncSupported = true, urlPatterns = { "/cs-push/vlink/*" })
public class LongPollServlet extends HttpServlet {

    private static final long serialVersionUID = -3665651189291294788L;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private VlinkAuthorizationService vlinkAuthorizationService = new VlinkAuthorizationService();
    private VLinkNetworkEventListener vLinkNetworkEventListener = new VLinkNetworkEventListener();
    private WebProtocolValidationService webProtocolValidationService = new WebProtocolValidationService();

    @Override
    protected void doGet(HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // Sets the request attribute Tomcat reads to allow async processing, so async work can be
        // started later in this request.
        req.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);
        String vlinkGuid = getVlinkIdFromRequest(req);
        try (MdcHelper mdc = MdcHelper.get()) {
            String ip = req.getHeader("X-Forwarded-For");
            if (StringUtils.isNotEmpty(ip)) {
                // Forwarded ip list, get first element
                ip = ip.split(",")[0];
            }
            // When the header is absent or empty, that value is passed on unchanged together with
            // the remote port.
            mdc.setIpAndPort(ip, req.getRemotePort());
            mdc.setVlinkGuidContext(vlinkGuid);
            mdc.setCustomDefinedActionContext("WebLongPoll");
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Connector initiated long poll connection");
                }
                // The first check that throws stops the steps after it, so authorization never
                // runs for an unsupported protocol, and dispatch never runs for an unauthorized
                // vlink.
                webProtocolValidationService.isSupported();
                vlinkAuthorizationService.isAuthorized(vlinkGuid, req);
                vLinkNetworkEventListener.onNextCommandCallReceived(vlinkGuid, req, resp);
            } catch (UnsupportedOperationException e) {
                sendError(resp, HttpServletResponse.SC_NOT_FOUND);
            } catch (IllegalAccessException ex) {
                logger.error("vlink request not authorized: {}",ex.getLocalizedMessage());
                sendError(resp, HttpServletResponse.SC_UNAUTHORIZED);
            } catch (RuntimeException ex) {
                logger.error("vlink request encounter exception : ", ex);
                sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

	// Failures to send are only logged, so the error paths in doGet never throw.
	private void sendError(HttpServletResponse resp, int statusCode) {
		try {
            resp.sendError(statusCode);
        } catch (IOException e) {
            logger.error("Caught exception ", e);
        }
	}

	static String getVlinkIdFromRequest(HttpServletRequest req) {
        String uri = req.getRequestURI();
        return getVlinkIdFromUriString(uri);
    }

	// Returns the text between "/vlink/" and "/command/next": for
	// "/cs-push/vlink/abc/command/next", start is 8+7=15 and end is 18, giving "abc". Both markers
	// must be present and in that order for substring to succeed.
	private static String getVlinkIdFromUriString(String uriStr) {
        int vlinkIdStart =  uriStr.indexOf("/vlink/")+"/vlink/".length();
        int vlinkIdEnd = uriStr.indexOf("/command/next");
        return uriStr.substring(vlinkIdStart, vlinkIdEnd);
	}

}
