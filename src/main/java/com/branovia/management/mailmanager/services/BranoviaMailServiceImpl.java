/*
 * Sends mail through Spring's JavaMailSenderImpl, which this class extends, and renders FreeMarker
 * templates into strings. Before each send, the sender's host, port, protocol, credentials and
 * JavaMail properties are rebuilt from the stored system settings. The send methods are
 * synchronized because that rebuild changes sender state that every call shares. The from address
 * is worked out from the username and domain that configuration has just set, so it has to be read
 * after configuration.
 */
package com.branovia.management.mailmanager.services;

import com.google.common.base.Strings;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.SystemSettings;
import com.branovia.properties.BranoviaProperties;

import freemarker.template.Configuration;

import java.util.Map;
import java.util.Properties;

import javax.annotation.security.PermitAll;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.MailException;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
public final class BranoviaMailServiceImpl extends JavaMailSenderImpl implements BranoviaMailService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Written only by configureMailService. getFromAddress reads it to finish a username that has
	 * no "@".
	 */
	private String domainName;

	@Autowired
	private BranoviaProperties properties;
	
	@Autowired
	private SettingsService settingsService;
	
	@Autowired
	private SecureStringService secureStringService;
	
	@Autowired
	private Configuration freemarkerConfiguration;
	
	@Autowired
	private LogService logService;

	/**
	 * Optional bean. sendMail needs it and copies it for each call, so the shared template is
	 * never changed.
	 */
	@Autowired(required = false)
	@Qualifier("templateErrorMessage")
	private SimpleMailMessage templateErrorMessage;

	public BranoviaMailServiceImpl() {}
	
	@Transactional(readOnly = true)
	@PermitAll
	public synchronized void sendMail(final String to, final String description, final String comment) {
		if (templateErrorMessage == null) {
			throw new IllegalStateException();
		}
		String body = description;
		// With description "Disk full" and comment "check node", the body becomes "Disk full",
		// CRLF, the localized comment label with ": ", CRLF, then "check node". A null or empty
		// comment leaves the description alone.
		if (null != comment && !comment.isEmpty()) {
			body += "\r\n" + Messages.message("service_comment", new String[0]) + ": \r\n" + comment;
		}
		SimpleMailMessage message = new SimpleMailMessage(templateErrorMessage);
		message.setTo(to);
		message.setText(body);
		try {
			this.configureMailService(settingsService.getSProperties());
			this.send(message);
		} catch (MailException e) {
			throw new IllegalStateException(Messages.message("service_failed_to_send_email", new String[0]));
		}

	}

	@Transactional(readOnly = true)
	@PermitAll
	public synchronized void sendMailWithAttachment(MimeMessage... mimeMessages) throws MailException, MessagingException {

		String subject = mimeMessages[0].getSubject();
		String content = mimeMessages[0].getDescription();

		SystemSettings settings = settingsService.getSProperties();

		if (!isMailConfigured(settings)) {
        	logService.logBySystemUser(LogLevel.WARN, "Skipped to send email with subject: " + subject, "Mail is not configured. "
                    + " " + content);
        	throw new MailPreparationException("Mail service is not configured/enabled");
		}
		this.configureMailService(settings);
		// Read after configureMailService because it depends on the username and domain set there.
		// The same address is stamped on every message.
		String address = this.getFromAddress();
		for (MimeMessage mimeMessage : mimeMessages) {
			mimeMessage.setFrom(address);
		}
		super.send(mimeMessages);
	}

	@Transactional(readOnly = true)
	@PermitAll
	public synchronized void sendSimpleMail(SimpleMailMessage... simpleMessages) throws MailException {
		SystemSettings settings = settingsService.getSProperties();

		if (!isMailConfigured(settings)) {
        	throw new MailException("") {
				private static final long serialVersionUID = -6065822872080593081L;
        	};
		}
		this.configureMailService(settings);
		String address = this.getFromAddress();
		for (SimpleMailMessage simpleMessage : simpleMessages) {
			simpleMessage.setFrom(Messages.message("service_Branovia_Admin", new String[0]) + " <" + address + ">");
		}
		try {
			super.send(simpleMessages);
		} catch (MailException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * A username that contains "@" is used as it is. A username without one gets "@" and the
	 * domain added, or becomes null if there is no domain. A null result falls back to the default
	 * from address in the properties.
	 */
	private String getFromAddress() {
		String address = this.getUsername();
		if (address != null && !address.contains("@")) {
			address = this.getDomainName() != null ? address + "@" + this.getDomainName() : null;
		}
		if (address == null) {
			address = this.properties.getMailDefaultFromAddress();
		}
		return address;
	}

	/**
	 * A null enabled flag gets past this check; only an explicit FALSE is rejected. Blank domain,
	 * username and password are turned to null so that empty settings count as absent.
	 */
	private void configureMailService(SystemSettings settings) {

		if (Boolean.FALSE.equals(settings.getMailEnabled())) {
			throw new MailPreparationException("Mail account is not enabled. Please configure and enable it via vmanage server.");
		}

		String domain = Strings.emptyToNull(settings.getMailDomainName());
		String username = Strings.emptyToNull(settings.getMailUsername());
		String password = Strings.emptyToNull(getDecryptedData(settings.getMailPassword()));

		String mailSmtpAuth = "false";

		// SMTP auth is forced to "false" only when domain, username and password are all blank. If
		// any one is set, the configured auth value is used.
		boolean isAllNull = domain == null && username == null && password == null;

		if (!isAllNull)
			mailSmtpAuth = properties.getMailSmtpAuth();


		Properties props = new Properties();
		props.put("mail.smtp.auth", mailSmtpAuth);
		props.put("mail.smtp.starttls.enable", properties.getMailStartTlsEnable());
		props.put("mail.smtp.starttls.required", properties.getMailStartTlsRequired());
		if(properties.getMailSslProtocols() != null) {
			props.put("mail.smtp.ssl.protocols", properties.getMailSslProtocols());
		}
		if(properties.getMailSslCipherSuites() != null) {
			props.put("mail.smtp.ssl.ciphersuites", properties.getMailSslCipherSuites());
		}
		if(properties.getMailSmtpSocketFactoryClass() != null) {
			props.put("mail.smtp.socketFactory.class", properties.getMailSmtpSocketFactoryClass());
		}
		// The SSL keys below are added to this same Properties object after it is handed to the
		// sender.
		this.setJavaMailProperties(props);
		this.setDefaultEncoding(properties.getMailDefaultEncoding());

		// These Boolean checks treat null as false. A null SSL flag takes the plain-protocol
		// branch.
		if (settings.getMailUseSsl() != null && settings.getMailUseSsl() == true) {
			this.setProtocol(properties.getMailTransportProtocolSsl());
			props.put("mail.smtp.ssl.enable", "true");

			// The certificate-check flag picks which trust value is stored. "*" tells JavaMail to
			// trust every host.
			if(settings.getMailSslCertificateCheck() != null && settings.getMailSslCertificateCheck() == true)  {
				props.put("mail.smtp.ssl.trust", "");
			} else  {
				props.put("mail.smtp.ssl.trust", "*");
			}

		} else {
			this.setProtocol(properties.getMailTransportProtocol());
			props.put("mail.smtp.ssl.enable", "false");
		}

		// The port is passed unchanged; isMailConfigured is what guards against a null port before
		// the attachment and simple-mail sends.
		this.setHost(settings.getMailSmtpHost());
		this.setPort(settings.getMailSmtpPort());
		this.setDomainName(domain);
		this.setUsername(username);
		this.setPassword(password);
	}

	@Transactional(readOnly = true)
	@PermitAll
	public String processTemplateIntoString(String templateName, Map<String, Object> model) {
	    StringBuilder content = new StringBuilder();
	    try {
	        content.append(FreeMarkerTemplateUtils.processTemplateIntoString(
	        		freemarkerConfiguration.getTemplate(templateName + ".ftl"), model));
	        return content.toString();
	    } catch (Exception e) {
	        if (logger.isDebugEnabled()) {	        	
	        	logger.debug("Exception occured while processing fmtemplate:" + e.getMessage());
	        }
	    }
	    return "";
	}
	
	/**
	 * @param domainName mail server domain name.
	 */
	private void setDomainName(final String domainName) {
		this.domainName = domainName;
	}

	/**
	 *
	 * @return mail server domain name.
	 */
	private String getDomainName() {
		return domainName;
	}
	
	/**
	 * Tells if the mail settings have been configured.
	 *
	 * @param settings used to take mail server's configuration info.
	 * @return true in the case that mail has been configured, otherwise, false.
	 */
	private boolean isMailConfigured(SystemSettings settings) {
		// Here the enabled flag must be exactly TRUE, so a null flag also counts as not
		// configured.
		return Boolean.TRUE.equals(settings.getMailEnabled()) && settings.getMailSmtpHost() != null && settings.getMailSmtpPort() != null;
	}

	/**
	 * Wraps the stored value in a SecureString and has the service return the plain text. The
	 * caller then maps an empty result to null.
	 */
	private String getDecryptedData(String encryptedData) {
		SecureString secureString = new SecureString(encryptedData);
		return secureStringService.read(secureString);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public MimeMessage createMimeMessage() {
		return super.createMimeMessage();
	}

}
