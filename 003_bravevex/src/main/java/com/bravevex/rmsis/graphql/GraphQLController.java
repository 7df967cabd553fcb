/*
 * Accepts GraphQL requests over HTTP in two forms and runs them against the schema that
 * GraphQLFactory builds, returning the result's specification map (data, errors and so on) as the
 * model of a ModelAndView. Multipart requests carry a JSON "operations" parameter holding the
 * query and variables, plus an uploaded file that is injected as the variable "file". Plain
 * requests carry the query and variables as request parameters. Both handlers pass the servlet
 * request as the execution context, so data fetchers can reach it.
 */
package com.bravevex.rmsis.graphql;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.ExecutionInput;
import graphql.ExecutionResult;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

import static graphql.ExecutionInput.newExecutionInput;

@Controller
public class GraphQLController implements ApplicationContextAware {
    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    GraphQLFactory graphQLFactory;

    private ApplicationContext ctx;

    @Override
    public void setApplicationContext(final ApplicationContext ctx) {
        this.ctx = ctx;
    }

    @RequestMapping(value = "apis/graphql", consumes = "multipart/form-data")
    public ModelAndView processGraphQLMultipart(final MultipartHttpServletRequest request) throws IOException {
        // Concatenating with "" turns an absent parameter into the text "null" rather than a null
        // reference.
        String query = "" + request.getParameter("operations");
        ObjectMapper objectMapper = new ObjectMapper();

        try {

            Map<String, Object> queryMap = objectMapper.readValue(query, Map.class);
            // Only the part named "0" is read as the upload; any other parts are ignored.
            CommonsMultipartFile multipartFile = (CommonsMultipartFile) request.getFile("0");
            String finalQueryToExecute = "" + queryMap.get("query");
            ExecutionInput.Builder input = newExecutionInput().context(request).query(finalQueryToExecute);
            Map<String,Object> variableMap = (Map<String, Object>) queryMap.get("variables");
            // The parsed variables map is changed in place, so "variables" must be a JSON object
            // in the operations payload.
            variableMap.put("file", multipartFile);
            //add the uploaded file as a variable
            input.variables(variableMap);

            ExecutionResult executionResult = graphQLFactory.getGraphQL().execute(input.build());

            return new ModelAndView().addAllObjects(executionResult.toSpecification());

        }catch(IOException e) {
            // Only the message is logged, and the exception thrown next replaces the parse error
            // with a generic one.
            log.error("Unable to parse queryMap: "+e);
            throw new IOException("Error while uploading attachment");
        }
    }

    /**
     * The params condition selects this handler only for requests that carry both the query and
     * variables parameters.
     */
    @RequestMapping(value = "/apis/graphql", params = { "query", "variables" })
    public ModelAndView processGraphQL(
        @RequestParam("query") String query,
        @RequestParam(value = "variables", required = false) String variablesString,
        HttpServletRequest request
    ) {
        ExecutionInput.Builder input = newExecutionInput().context(request).query(query);

        // Blank input and the literal text null are treated as if no variables were sent.
        if(variablesString != null && !variablesString.isEmpty() && !variablesString.equals("null")) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                Map<String, Object> variables = mapper.readValue(variablesString, Map.class);
                input.variables(variables);
            } catch (IOException e) {
                // If the variables cannot be parsed, they are logged at debug level and the query
                // still runs without them.
                log.debug("Unable to add parse variables: ", e);
            }
        }


        ExecutionResult executionResult = graphQLFactory.getGraphQL().execute(input.build());

        return new ModelAndView().addAllObjects(executionResult.toSpecification());
    }
}
