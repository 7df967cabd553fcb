/*
 * Exposes anonymous JAX-RS GET endpoints under /rmsis that report the RMsis deployment status, run
 * a diagnosis and redirect to a configuration URL. The injected configuration and home are shared
 * by all endpoints. The status check probes the configured internal URL first and falls back to a
 * URL built from the scheme, internal host, port and context path.
 */
package com.bravevex.rmsis.plugin.installation;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.util.JiraUtil;
import com.bravevex.rmsis.plugin.util.SyncUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/rmsis")
public class RMsisInstallationService {

	public RMsisConfiguration conf;
	public RMsisHome rmsisHome;
	
	public RMsisInstallationService(RMsisConfiguration conf, RMsisHome rmsisHome) {
		this.conf = conf;
		this.rmsisHome = rmsisHome;
	}

	/** Reports whether RMsis is deployed and reachable at its configured URL, or locally. */
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/getRMsisDeployStatus")
	@AnonymousAllowed
	public Response getRMsisDeployStatus() {
		String error = null;
		Integer status = null;
		boolean installed = false;
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hasErrors", false);
		// The probe path is appended directly, so the configured URL needs a trailing separator.
		String baseURL = this.conf.getRMsisInternalURL();
		if (baseURL == null){
			error = "baseURL is null";
		}else{
			Integer hostStatusCode = null;
			Map hostRMsis = Diagnostics.checkURL(baseURL+"jira/getRMsisConfiguration"+".json");
			if (hostRMsis != null){
				// status holds the host probe's code even when that code is not 200.
				hostStatusCode = (Integer) hostRMsis.get("statusCode");
				status = hostStatusCode;
				error = (String) hostRMsis.get("exception");
			}
			if (hostStatusCode != null && hostStatusCode.equals(200)){
				installed = true;
			}else{
				// The local probe runs only when the host probe did not return 200. A 200 here
				// sets only "local"; installed stays false.
				String localURL = JiraUtil.makeURL(this.conf.getRMsisScheme(), this.conf.getRMsisInternalHost(), this.conf.getRMsisPort(), this.conf.getRMsisContextPath());
				Map localRMsis = Diagnostics.checkURL(localURL+"jira/getRMsisConfiguration"+".json");
				if (localRMsis != null) {
					Integer localStatusCode = (Integer) localRMsis.get("statusCode");
					if (localStatusCode != null && localStatusCode.equals(200)){
						result.put("local", true);
					}
				}
			}

		}
		// An exception from the host probe makes hasErrors true and omits status and installed,
		// even if the local probe succeeded.
		if (error != null){
			result.put("hasErrors", true);
			result.put("error", error);
		}else{
			result.put("hasErrors", false);
			result.put("status", status);
			result.put("installed", installed);
		}
		return SyncUtil.produceResponse(result, null);
	}
	
	/** Diagnoses any installation, running or source errors related with RMsis. Also detects the issue */
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/diagnoseInstallationIssue")
	@AnonymousAllowed
	public Response getRMsisDeployStatus(@Context HttpServletRequest request) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The diagnosis result is wrapped under a single "result" key.
		result.put("result", Diagnostics.diagnoseIssue(rmsisHome, conf, request));
		
		return SyncUtil.produceResponse(result, null);
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Path("/checkRedirect")
	@AnonymousAllowed
	public Response checkRedirect(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		// The redirect is written straight to the servlet response, so null is returned and JAX-RS
		// has no entity to send.
		response.sendRedirect("/rest/service/1.0/jira/getRMsisPluginConfiguration.json");
		return null;
	}

}
