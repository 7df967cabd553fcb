// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package webwork.action;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletActionContext {
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();
	private static volatile ServletContext servletContext;

	public static HttpServletRequest getRequest() { return REQUEST.get(); }
	public static HttpServletResponse getResponse() { return RESPONSE.get(); }
	public static ServletContext getServletContext() { return servletContext; }

	public static void setRequest(HttpServletRequest request) { REQUEST.set(request); }
	public static void setResponse(HttpServletResponse response) { RESPONSE.set(response); }
	public static void setServletContext(ServletContext context) { servletContext = context; }
}
