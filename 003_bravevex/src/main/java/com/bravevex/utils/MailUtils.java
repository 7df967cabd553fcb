/*
 * Spring component for mail. It offers a static connection check against a MailSender, builders
 * for HTML message bodies that escape user-supplied values, and an instance method that sends HTML
 * mail through the injected sender. Only sendEmail uses the injected field; the other methods are
 * static.
 */
package com.bravevex.utils;

import com.bravevex.ApplicationProperties;
import com.bravevex.Util;
import com.bravevex.MailSender;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MailUtility;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

@Component
public class MailUtils {
	/**
	 * Logs under Util's class name, not this class's.
	 */
	protected static final Log log = LogFactory.getLog(Util.class);
	
	@Autowired
	MailSender mailSender;
	
	/**
	 * Connects with credentials only when the sender requires authentication, and closes the
	 * transport in finally. An exception from connecting or closing is logged and makes the result
	 * false, so a close failure after a successful connect still reports false.
	 */
	public static boolean testMailConnection(MailSender mailSender){
		Exception ex = null;
		Transport transport = null;
		boolean isSuccess = false;
		
		try
		{
				transport = mailSender.getTransport();
				
				if (mailSender.isAuthRequired()) {
					transport.connect(mailSender.getUsername(), mailSender.getPassword());
				} else {
					transport.connect();
				}
				isSuccess = true;
		}catch (Exception e)
		{
			ex = e;
		} finally{
			try
			{
				if (transport != null){
					transport.close();
				}
			}catch(Exception e){
				ex = e;
			}
		}

		if (ex != null)
		{
			isSuccess = false;
			// Log this error
			log.error(ex.getMessage(), ex);
		}
		log.debug("Checking Mail Connection - Is Connected? : " + isSuccess);
		return isSuccess;
	}
	
	/**
	 * The display name comes from Util.getUserName and the address from the user's email.
	 */
	public static InternetAddress getInternetAddress(User user) throws UnsupportedEncodingException {
		String username = Util.getUserName(user);
		String email = user.getEmail();
		return new InternetAddress(email, username);
	}

	/**
	 * Email and password are HTML-escaped before they are placed in the body.
	 */
	public static String userAccountCreationEmail(String email, String password, String loginLink) {
		return "Congratulations on creating your new Bravevex RMsis account,"
				+"<br/><br/>"
				+"<a href=\"mailto:"+StringEscapeUtils.escapeHtml(email)+"\">"+StringEscapeUtils.escapeHtml(email)+"</a>"
				+"<br/><br/>"
				+"Your password is : "+StringEscapeUtils.escapeHtml(password)
				+"<br/><br/>"
				+"To view your account, Please visit the link below <br/><br/>"
				+"<a href=\""+loginLink+"\">"+loginLink+"</a>"
				+"<br/><br/>"
				+"If clicking the link above does not work, copy and paste the URL in "
				+"a new browser window instead."
				+"<br/><br/>"
				+"Thank you for using Bravevex RMsis."
				+"<br/><br"
				+"/>"
				+"For questions or concerns regarding your account, please feel free to mail us at"
				+" <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a>"
				+"<br/><br/><br/><br/>"
				+"This is a post-only mailing.  Replies to this message are not monitored "
				+"or answered.";
	}
	
	/**
	 * Email and feedback are HTML-escaped, and the application name is included.
	 */
	public static String userFeedbackEmail(String email, String feedback) {
		return "Feedback"
				+"<br/><br/>"
				+"From : "+StringEscapeUtils.escapeHtml(email) +"</a>"
				+"<br/><br/>"
				+"RMsis Version : "+ ApplicationProperties.getRMsisAppName()
				+"<br/><br/>"
				+"Message : "+StringEscapeUtils.escapeHtml(feedback)
				+"<br/><br/><br/><br/>"
				+"This is a post-only mailing.  Replies to this message are not monitored "
				+"or answered.";
	}

	/**
	 * A null address sends nothing. Otherwise the body is sent as HTML from the sender's default
	 * from address.
	 */
	public void sendEmail(String email, String subject, String msg) throws Exception{
		if(email!=null){
			MimeMessage message = mailSender.createMimeMessage();
			MimeMessageHelper helper = new MimeMessageHelper(message);
			helper.setFrom(mailSender.getDefaultFrom());
			helper.setTo(email);
			helper.setText(msg, true);
			helper.setSubject(new String(subject.getBytes(), StandardCharsets.UTF_8));
			mailSender.send(message);
		}
	}
}
