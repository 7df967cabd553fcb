/*
 * Turns any exception a data fetcher throws into one GraphQL error. It logs the exception first,
 * so the stack trace is kept while only the message goes back to the client.
 */
package com.bravevex.rmsis.graphql.helper;

import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Puts the message of an exception thrown by a data fetcher into the result's errors, with its path and location.
 */
public class CustomExceptionHandler implements DataFetcherExceptionHandler {
    private final Log log = LogFactory.getLog(getClass());

    @Override
    public DataFetcherExceptionHandlerResult onException(DataFetcherExceptionHandlerParameters handlerParameters) {
        Throwable exception = handlerParameters.getException();
        log.debug("API Error: ", exception);
        // Throwable.toString() falls back to the class name when there is no message, so an
        // exception created without one still yields a non-empty error text.
        String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        return DataFetcherExceptionHandlerResult.newResult()
                .error(GraphqlErrorBuilder.newError()
                        .message(message)
                        .path(handlerParameters.getPath())
                        .location(handlerParameters.getSourceLocation())
                        .build())
                .build();
    }
}
