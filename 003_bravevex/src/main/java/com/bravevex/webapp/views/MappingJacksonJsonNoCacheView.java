/*
 * Spring view that writes the model, minus any BindingResult entries, as one JSON object,
 * optionally wrapped as a JSONP call. AbstractView calls prepareResponse before
 * renderMergedOutputModel, so the no-cache headers are set before the body is written. The single
 * ObjectMapper is configured once in the constructor and afterwards only used for writing.
 */
package com.bravevex.webapp.views;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Renders the whole model as JSON (Jackson 1) and tells clients and proxies not to cache it.
 * With a "callback" (or "jsonp") request parameter the JSON is wrapped in that function call (JSONP).
 */
public class MappingJacksonJsonNoCacheView extends AbstractView {

	public static final String DEFAULT_CONTENT_TYPE = "application/json";
	private static final String[] CALLBACK_PARAMS = { "callback", "jsonp" };
	private static final Pattern CALLBACK_NAME = Pattern.compile("[0-9A-Za-z_\\.\\$]+");

	private final ObjectMapper objectMapper = new ObjectMapper();

	public MappingJacksonJsonNoCacheView() {
		setContentType(DEFAULT_CONTENT_TYPE);
		setExposePathVariables(false);
		objectMapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
	}

	@Override
	protected void prepareResponse(HttpServletRequest request, HttpServletResponse response) {
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache, no-store, max-age=0");
		response.setDateHeader("Expires", 1L);
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : model.entrySet()) {
			if (!(entry.getValue() instanceof BindingResult)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		String callback = null;
		for (String param : CALLBACK_PARAMS) {
			String value = request.getParameter(param);
			// A value that fails the pattern is ignored rather than rejected, so ?callback=cb
			// gives a JSONP call but ?callback=a(b) falls back to plain JSON; callback is checked
			// before jsonp.
			if (value != null && CALLBACK_NAME.matcher(value).matches()) {
				callback = value;
				break;
			}
		}
		response.setContentType((callback != null ? "application/javascript" : DEFAULT_CONTENT_TYPE) + ";charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		String json = objectMapper.writeValueAsString(result);
		response.getWriter().write(callback != null ? "/**/" + callback + "(" + json + ");" : json);
	}
}
