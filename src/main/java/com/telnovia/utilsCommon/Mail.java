/*
 * Builds one plain-text mail with file attachments and sends it over authenticated SMTP. Setters
 * fill the fields, addAttachment queues file paths, and send reads all of them at once, so every
 * field must be set before send is called. The class is its own javax.mail Authenticator: send
 * passes this to the Session, and the mail library calls getPasswordAuthentication for the stored
 * user and password when the server asks for a login.
 */
package com.telnovia.utilsCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail with attached files, sent over SMTP with user/password authentication. The server is
 * taken from the system properties telnovia.smtp.host and telnovia.smtp.port.
 */
public class Mail extends Authenticator {

    private String user;
    private String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;
    /**
     * Created empty, so a mail with no attachments still sends a one-part body.
     */
    private ArrayList<String> attachments = new ArrayList<String>();

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Only records the path; the file is read in send by attachFile, so a missing file fails there
     * and not here.
     */
    public void addAttachment(String filePath) throws Exception {
        attachments.add(filePath);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Called by the mail library during the SMTP login, because mail.smtp.auth is "true" and
        // this object is the session's authenticator.
        return new PasswordAuthentication(user, password);
    }

    /**
     * Sends the body text followed by the attachments; a failure throws.
     */
    public boolean send() throws Exception {
        Properties props = new Properties();
        // The host and port are read on every send, so a test can point mail at a local server by
        // setting these system properties before calling send.
        props.put("mail.smtp.host", System.getProperty("telnovia.smtp.host", "smtp.mail.example"));
        props.put("mail.smtp.port", System.getProperty("telnovia.smtp.port", "587"));
        props.put("mail.smtp.auth", "true");
        // Upgrades to TLS when the server offers it.
        props.put("mail.smtp.starttls.enable", "true");

        // Session.getInstance gives a fresh session built from these props, so host or port
        // changes between sends take effect.
        MimeMessage msg = new MimeMessage(Session.getInstance(props, this));
        msg.setFrom(new InternetAddress(from));
        // to must be set; a null array fails here with a NullPointerException, and an empty array
        // gives a mail with no recipients.
        InternetAddress[] addressTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addressTo[i] = new InternetAddress(to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);
        msg.setSubject(subject);
        msg.setSentDate(new Date());

        Multipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        // The text goes into the first part, so a receiver reads getBodyPart(0) as the body and
        // parts 1 and later as the files.
        textPart.setText(body);
        multipart.addBodyPart(textPart);
        for (String filePath : attachments) {
            MimeBodyPart filePart = new MimeBodyPart();
            filePart.attachFile(filePath);
            multipart.addBodyPart(filePart);
        }
        msg.setContent(multipart);

        // Transport.send connects, sends and closes, and throws a MessagingException on failure,
        // so the true below is reached only after a successful send.
        Transport.send(msg);
        return true;
    }
}
