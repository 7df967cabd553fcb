/*
 * Wraps the annotation-based handler adapter so that an exception thrown while invoking a handler
 * does not propagate. Instead, the exception's class name is stored in the request attribute
 * EXCEPTION_NAME and errorViewName is rendered.
 */
package com.bravevex;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter;

public class MethodExceptionHandlerAdapter extends AnnotationMethodHandlerAdapter {

    private String errorViewName;

    public void setErrorViewName(String errorViewName) {
        this.errorViewName = errorViewName;
    }

    // Any exception from the handler is turned into the configured error view.
    @Override
    protected ModelAndView invokeHandlerMethod(HttpServletRequest httpServletRequest,
                                               HttpServletResponse httpServletResponse, Object handler) {

        ModelAndView ret = null;
        try {
            ret = super.invokeHandlerMethod(httpServletRequest, httpServletResponse, handler);
        } catch (Exception exception) {
            ret = new ModelAndView();

            // Only the class name is kept; the message and stack trace are dropped, and the new
            // ModelAndView carries no model entries. Errors are not caught because the catch takes
            // Exception.
            httpServletRequest.setAttribute("EXCEPTION_NAME", exception.getClass().getName());

            ret.setViewName(errorViewName);

        }

        return ret;
    }
}
