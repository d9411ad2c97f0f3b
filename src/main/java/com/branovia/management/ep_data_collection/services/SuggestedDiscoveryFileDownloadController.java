/*
 * Serves GET /suggestedDiscoveryFileDownload as an attachment named discoveryData.json. The body
 * is the collected endpoint data JSON, passed through JsonUtils.format with argument 4.
 */
package com.branovia.management.ep_data_collection.services;

import com.branovia.utils.JsonUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value="/suggestedDiscoveryFileDownload")
public final class SuggestedDiscoveryFileDownloadController {
	
	@Autowired
	private EndpointDataCollectionService service;
			
	@RequestMapping(method = RequestMethod.GET)
	public void streamAgentDiscoveryFile(final HttpServletResponse response) throws IOException {
		
		try (OutputStream out = response.getOutputStream()){				
			// The data is built before any header is set. If the service or the formatting throws,
			// no download headers are sent and the stream is closed.
			String data = JsonUtils.format(service.getCollectedEndpointDataAsString(), 4);
					
			response.setContentType("application/x-download");
			response.setHeader("Content-Disposition", "attachment; filename=discoveryData.json");
			
			// stream the data to the browser
			out.write(data.getBytes());
			out.flush();
		}
	}
}
