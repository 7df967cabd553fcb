/*
 * Declares two GraphQL entry points: one takes the query as a plain string and one a posted
 * GraphQuery, and both return a JAX-RS Response.
 */
package com.bravevex.rmsis.plugin.service;

import com.bravevex.rmsis.plugin.service.consumer.GraphQuery;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface GraphQLManager {

    public Response getGraphQLResponse(HttpServletRequest request, ServletContext servletContext, String query);

    public Response postGraphQLResponse(HttpServletRequest request, ServletContext servletContext, GraphQuery query);
}
