/*
 * Declares the mail operations a service offers: sending plain, simple and MIME messages, creating
 * empty MIME messages, and rendering a named template with a model into text.
 */
package com.branovia.management.mailmanager.services;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;

public interface BranoviaMailService {

	void sendMail(String to, String subject, String text);
	
	public void sendSimpleMail(SimpleMailMessage...simpleMailMessages );
	
	/**
	 * Accepts any number of MIME messages in one call.
	 */
	public void sendMailWithAttachment(MimeMessage...mimiMessage) throws MailException, MessagingException;
	
	public MimeMessage createMimeMessage();
	
	public String processTemplateIntoString(String templateName, Map<String, Object> model);
}
