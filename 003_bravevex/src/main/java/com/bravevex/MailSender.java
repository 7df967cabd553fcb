package com.bravevex;

import java.util.Properties;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Spring mail sender that builds its JavaMail properties from the host, port, credentials and the
 * extra settings below.
 */
public class MailSender extends JavaMailSenderImpl implements InitializingBean {
    private Boolean smtpTLSEnabled;
    private String timeout;
    private String defaultFrom;
    private String ntlmDomain;

    private boolean isAuthRequired = true;

    /**
     * Runs after Spring has applied the setters, so it sees the final host, port, username and
     * password. A null host makes Properties.setProperty throw NullPointerException.
     */
    public void afterPropertiesSet() throws Exception {
        Properties props = new Properties();

        String protocol = this.getProtocol();
        String user = this.getUsername();
        String pass = this.getPassword();

        // The prefix follows the protocol: " smtps " trimmed gives "mail.smtps.auth". Any other
        // value, including null, gives "mail.smtp.auth".
        String props_temp = "mail.smtp.";
        if (protocol != null) {
            if (protocol.trim().equals("smtps")) {
                props_temp = "mail.smtps.";
            }
        }
        // Auth is off only when both user and password are blank. A user with a blank password
        // still turns auth on. Blanks are stored as null.
        if ((user == null || user.trim().equals("")) && (pass == null || pass.trim().equals(""))) {
            props.setProperty(props_temp + "auth", "false");
            this.setUsername(null);
            this.setPassword(null);
            isAuthRequired = false;
        } else {
            props.setProperty(props_temp + "auth", "true");
            isAuthRequired = true;
        }

        if (timeout != null) {
            props.setProperty(props_temp + "timeout", timeout);
        }

        props.setProperty(props_temp + "host", this.getHost());
        // getPort() is an int; concatenating "" turns it into the string the property needs.
        props.setProperty(props_temp + "port", this.getPort() + "");

        if (defaultFrom != null) {
            props.setProperty("mail.default.from", defaultFrom);
            props.setProperty("mail.from", defaultFrom);
        }

        // A null Boolean is treated as off.
        if (smtpTLSEnabled != null && smtpTLSEnabled) {
            props.setProperty(props_temp + "starttls.enable", "true");
        }
        if (ntlmDomain != null && !ntlmDomain.trim().equals("")) {
            props.setProperty(props_temp + "auth.ntlm.domain", ntlmDomain);
        }

        // Replaces any JavaMail properties set earlier rather than merging with them.
        this.setJavaMailProperties(props);
    }

    public Boolean getSmtpTLSEnabled() {
        return smtpTLSEnabled;
    }

    public void setSmtpTLSEnabled(Boolean smtpTLSEnabled) {
        this.smtpTLSEnabled = smtpTLSEnabled;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public void setDefaultFrom(String defaultFrom) {
        this.defaultFrom = defaultFrom;
    }

    /**
     * When using NTLM authentication with Java, the user name specified by the setUsername method should be only a user name
     * for example, Administrator, and not a domain specific name such as Administrator@DOMAIN or DOMAIN\Administrator.
     * The domain to authenticate the user name against must be specified separately using this method;
     * for example, using DOMAIN in the above examples. Note that the Windows user name will typically be treated case-insensitively.
     *
     * @param ntlmDomain
     */
    public void setNtlmDomain(String ntlmDomain) {
        this.ntlmDomain = ntlmDomain;
    }

    public String getNtlmDomain() {
        return ntlmDomain;
    }

    public boolean isAuthRequired() {
        return isAuthRequired;
    }

    /**
     * Public overload that opens a Transport on the session built from the properties above.
     */
    public Transport getTransport() throws NoSuchProviderException {
        Session session = this.getSession();
        return getTransport(session);
    }
}
