/*
 * Exposes a GraphQL endpoint that forwards each query to the RMsis server and hands its JSON
 * answer back. GET reads the query from a query parameter. A JSON POST takes a GraphQuery with
 * variables, and a multipart POST turns each form field and uploaded file into an HTTP-client
 * part. All three paths meet in generateResponse, which packs the query and variables into
 * name-value pairs. callServer then adds the logged-in user's key and version details before
 * RestClient makes the call. An answer holding an "errors" key, or any failure along the way,
 * comes back as 404; anything else comes back as 200.
 */
package com.bravevex.rmsis.plugin.service;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.service.consumer.GraphQuery;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;
import com.bravevex.rmsis.plugin.util.RestClient;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The two POST handlers share this path and are told apart only by the request's Content-Type,
 * JSON or multipart/form-data.
 */
@Path("/rmsis/graphql")
@PublicApi
public class GraphQLManagerImpl implements GraphQLManager {

    /**
     * Appended directly to the configured internal URL with no separator added between them.
     */
    private static final String GRAPHQL_URL = "apis/graphql.json";

    /**
     * Uploaded items up to 10 MiB (10 * 1024 * 1024 bytes) are kept in memory; larger ones spill
     * to the temp directory below.
     */
    private static final int DEFAULT_SIZE_THRESHOLD = 10485760;
    /**
     * The JVM's java.io.tmpdir, read once when the class loads.
     */
    private static final File FILE_UPLOAD_TEMP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"));

    /**
     * Supplies the internal URL that calls are sent to and the external base URL that the system
     * code is built from; it is also passed on to RestClient.
     */
    RMsisConfiguration rmsisConfiguration;
    /**
     * Used to find the logged-in user whose key goes with each forwarded call.
     */
    JiraAuthenticationContext jiraAuthenticationContext;

    private static final Logger LOG = Logger.getLogger(GraphQLManagerImpl.class);

    public GraphQLManagerImpl(RMsisConfiguration rmsisConfiguration,
            JiraAuthenticationContext jiraAuthenticationContext) {
        this.rmsisConfiguration = rmsisConfiguration;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public Response getGraphQLResponse(@Context HttpServletRequest request, @Context ServletContext servletContext, @QueryParam("query") String query) {
        LOG.debug("Graphql Request query: " + query);
        // Variables are null here, so generateResponse sends them as the JSON text "null".
        return generateResponse(request, servletContext, query, null);
    }

    /**
     * Converts every parsed multipart item into a commons-httpclient part: plain form fields
     * become string parts and files become file parts. The query pair is sent empty and the
     * variables pair as "null", so the form fields travel only as parts. This method is not part
     * of the GraphQLManager interface.
     */
    @SuppressWarnings("unchecked")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postGraphQLMultipartResponse(@Context HttpServletRequest request, @Context ServletContext servletContext) throws IOException, ServletException, FileUploadException {
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        diskFileItemFactory.setSizeThreshold(DEFAULT_SIZE_THRESHOLD);
        diskFileItemFactory.setRepository(FILE_UPLOAD_TEMP_DIRECTORY);

        ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
        try {
            // Reads and consumes the whole multipart body; each FileItem is one field or file.
            List<FileItem> listFileItems = servletFileUpload.parseRequest(request);
            List<org.apache.commons.httpclient.methods.multipart.Part> listParts = new ArrayList<>();
            for (FileItem fileItemCurrent : listFileItems) {
                if (fileItemCurrent.isFormField()) {
                    org.apache.commons.httpclient.methods.multipart.StringPart stringPart = new org.apache.commons.httpclient.methods.multipart.StringPart(fileItemCurrent.getFieldName(), fileItemCurrent.getString());
                    listParts.add(stringPart);
                } else {
                    // FileItem.get() loads the whole file into a byte array, so each upload is
                    // held fully in memory here whatever the disk threshold; the original file
                    // name is kept for the part.
                    org.apache.commons.httpclient.methods.multipart.FilePart filePart = new org.apache.commons.httpclient.methods.multipart.FilePart(
                            fileItemCurrent.getFieldName(),
                            new ByteArrayPartSource(fileItemCurrent.getName(), fileItemCurrent.get())
                    );
                    listParts.add(filePart);
                }
            }
            return generateResponse(request, servletContext, "", null, listParts);
        } catch (Exception e) {
            LOG.debug("Error while uploading file");
            throw new ServletException(e);
        }
    }

    /**
     * Chosen for JSON bodies, which are bound into a GraphQuery; its query text and variables map
     * are forwarded unchanged.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public Response postGraphQLResponse(@Context HttpServletRequest request, @Context ServletContext servletContext, GraphQuery query) {
        LOG.debug("Graphql Request: " + query);
        return generateResponse(request, servletContext, query.getQuery(), query.getVariables());
    }

    /**
     * Overload for the non-upload paths; it supplies no multipart parts.
     */
    private Response generateResponse(HttpServletRequest request, ServletContext servletContext, String queryString, Map<String, String> variablesMap) {
        return generateResponse(request, servletContext, queryString, variablesMap, null);
    }

    /**
     * Sends the query and the variables, serialized by Jackson to a JSON string, to RMsis and
     * writes the returned map back out as JSON. The status follows the content: a top-level
     * "errors" key gives 404 with the body intact, and anything else gives 200. Any exception,
     * including failed authentication in callServer, is logged and turned into a 404 whose body
     * embeds the exception message.
     */
    private Response generateResponse(HttpServletRequest request, ServletContext servletContext, String queryString, Map<String, String> variables, List<org.apache.commons.httpclient.methods.multipart.Part> listParts) {
        LOG.debug("RMsis graphql request");

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // A HashSet keeps no order; callServer adds further pairs to this same set.
            Set<NameValuePair> params = new HashSet<NameValuePair>();
            params.add(new NameValuePair("query", queryString));
            // A map such as {id=5} becomes {"id":"5"}, and a null map becomes the text "null".
            params.add(new NameValuePair("variables", objectMapper.writeValueAsString(variables)));

            Map responseMap = callServer(request, servletContext,
                    rmsisConfiguration.getRMsisInternalURL() + GRAPHQL_URL, params, listParts);

            ObjectMapper mapper = new ObjectMapper();

            String responseString;
            // A failure here becomes an RMsisPluginException, which the outer catch reports as a
            // 404 like any other error.
            try {
                responseString = mapper.writeValueAsString(responseMap);
            } catch (Exception e) {
                LOG.error("Error writing JSON response", e);
                throw new RMsisPluginException("Error creating JSON response", e);
            }

            if (responseMap.containsKey("errors")) {
                return Response.status(Response.Status.NOT_FOUND).entity(responseString).build();
            } else {
                return Response.ok(responseString).build();
            }
        } catch (Exception e) {
            LOG.error("Error in GraphQL: ", e);
            return Response.status(Response.Status.NOT_FOUND).entity("{\"errors\":[\"message\": \"" + e.getMessage() + "\"]}").build();
        }
    }

    /**
     * Resolves the logged-in user and, when there is one, adds the user's context key, the
     * caller's plugin and RMsis version parameters and a system code to params before sending them
     * to url with any parts. Without a user it throws, and generateResponse reports that as a 404.
     * It changes the caller's params set in place.
     */
    private Map callServer(HttpServletRequest request, ServletContext servletContext, String url,
            Set<NameValuePair> params, List<org.apache.commons.httpclient.methods.multipart.Part> listParts) throws Exception {
        Object client = UserUtil.getLoggedInUser(jiraAuthenticationContext);
        User user = UserUtil.getUser(client);
        if (user != null) {
            // Util.setContextKey is given the servlet context and the user key, and its result is
            // sent as the key pair.
            String key = Util.setContextKey(servletContext, user.getUserkey());
            params.add(new NameValuePair("key", key));
            // Copied from the incoming request; a parameter the caller did not send is null here
            // and is still added.
            params.add(new NameValuePair("pluginVersion", request.getParameter("pluginVersion")));
            params.add(new NameValuePair("rmsisStartVersion", request.getParameter("rmsisStartVersion")));
            params.add(new NameValuePair("rmsisEndVersion", request.getParameter("rmsisEndVersion")));
            // The Util.md5 value of the external base URL, so it is the same for every call made
            // under one configuration.
            params.add(new NameValuePair("systemCode", Util.md5(rmsisConfiguration.getRMsisExternalBaseURL())));

            // Always sent as POST, whichever HTTP method reached this resource.
            return RestClient.getRMsisResponse(rmsisConfiguration, request, servletContext, jiraAuthenticationContext, url, "POST", params, listParts);
        } else {
            throw new Exception("Authentication failed ...");
        }
    }
}
