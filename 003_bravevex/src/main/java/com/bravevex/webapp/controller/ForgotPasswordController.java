/*
 * Runs a two-request password reset. On POST, forgotPassword looks up the user by username, stores
 * a new code against the user's id and emails a link that carries the username and that code.
 * resetPassword looks up the stored record for that username and code. On a POST with matching
 * passwords it saves a BCrypt hash of the new password and deletes every stored code for the user.
 * Both methods catch any exception and show its message on messageTemplate.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.UserActivation;
import com.bravevex.service.UserActivationManager;
import com.bravevex.service.UserManager;
import com.bravevex.webapp.util.RequestUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ForgotPasswordController {
	
	@Autowired
	private UserManager userManager = null;
	
	@Autowired
	private UserActivationManager userActivationManager = null;
	
	@Autowired
	private Util util = null;

	public ModelAndView forgotPassword(HttpServletRequest request){
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			// Any method other than POST skips the lookup and falls through to the plain
			// forgotPassword view at the end.
			if(request.getMethod().equals("POST")){
				String username = request.getParameter("username");
				User user = userManager.getUserByUsername(username);
				if(user != null){
					// The emailed code is the MD5 of a random string, and that hash is the value
					// resetPassword later matches against the record created here.
					String random = Util.getRandomString();
					String hash = Util.md5(random);
					userActivationManager.create(user.getId(), hash);
					// The activation record already exists at this point, so a user without an
					// email address still gets a record, but no link is sent.
					if(user.getEmail() != null){
						// The link is the application URL plus resetPassword.html, with the raw
						// username parameter and the hash as query values.
						util.sendEmail(user.getEmail(), "Bravevex RMsis : Password Reset", Util.forgotPasswordEmail(user.getEmail(), RequestUtil.getAppURL(request) + "resetPassword.html?username=" + username + "&code=" + hash));
						result.put("hasErrors", false);
						result.put("message", "To initiate the password reset process, please follow the instructions sent to your email address " + user.getEmail());
						return new ModelAndView("messageTemplate").addObject("result", result);
					}else{
						result.put("hasErrors", true);
						result.put("error", "user doesn't have any associated email id");
						return new ModelAndView("forgotPassword").addObject("result", result);
					}
				}else{
					result.put("hasErrors", true);
					result.put("error", "user does not exists");
					return new ModelAndView("forgotPassword").addObject("result", result);
				}
			}
		}catch(Exception e){
			// Any exception here, including one raised while sending the mail, goes to
			// messageTemplate rather than back to the form.
			result.put("hasErrors", true);
			result.put("error", e.getMessage());
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
		return new ModelAndView("forgotPassword");
	}
	
	public ModelAndView resetPassword(HttpServletRequest request){
		Map<String, Object> result = new HashMap<String, Object>();
		try{
			String username = request.getParameter("username");
			String code = request.getParameter("code");
			
			User user = userManager.getUserByUsername(username);
			
			if(user != null){
				// A code that matches no record for this user id gives null and falls through to
				// the "no longer valid" page.
				UserActivation ua = userActivationManager.get(user.getId(), code);
				
				if(ua != null){
					if(request.getMethod().equals("POST")){
						String password = request.getParameter("password");
						String confirmPassword = request.getParameter("confirm-password");
						// If the password parameter is absent, equals throws a
						// NullPointerException, and the catch below reports it on messageTemplate.
						if(password.equals(confirmPassword)){
							user.setPassword(new BCryptPasswordEncoder().encode(password));
							userManager.save(user);
							// Removing every record for the user means this link, and any earlier
							// ones, stop matching after one successful reset.
							userActivationManager.removeAll(user.getId());
							result.put("hasErrors", false);
							result.put("message", "Your password has been reset");
							return new ModelAndView("messageTemplate").addObject("result", result);
						}else{
							result.put("hasErrors", true);
							result.put("error", "password doesn't match");
							return new ModelAndView("resetPassword").addObject("result", result);
						}
					}else{
						result.put("hasErrors", false);
						return new ModelAndView("resetPassword");
					}
				}
			}
		}catch(Exception e){
			result.put("hasErrors", true);
			result.put("error", e.getMessage());
			return new ModelAndView("messageTemplate").addObject("result", result);
		}
		
		// Reached when the username is unknown or the code does not match a stored record.
		result.put("hasErrors", true);
		result.put("error", "This url is no longer valid");
		return new ModelAndView("messageTemplate").addObject("result", result);
	}
}
