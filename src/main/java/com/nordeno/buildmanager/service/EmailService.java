/*
 * Sends two kinds of HTML email through the injected JavaMailSender, both from the address bound
 * to spring.mail.username. After injection, a startup check tests the mail server connection and
 * only logs the result, so a failing server does not stop the application. sendAccessLink mails a
 * customer their access URL with usage instructions and rethrows send failures as an unchecked
 * exception. sendNewCustomerNotification mails the configured address itself about a new access
 * request and only logs failures. Both build their body by string concatenation, passing the
 * customer-supplied name and email fields through escapeHtml first.
 */
package com.nordeno.buildmanager.service;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class EmailService {

    private static final Logger logger = LoggerFactory.getLogger(EmailService.class);

    /**
     * Injected through the constructor and shared by the startup check and both send methods, each
     * of which creates its own MimeMessage from it.
     */
    private final JavaMailSender mailSender;

    /**
     * Filled by field injection, which happens after the constructor returns, so it is first
     * usable in validateMailConfig. It serves as the sender on every message, as the recipient of
     * notifications and as the contact link in the customer email.
     */
    @Value("${spring.mail.username}")
    private String fromEmail;

    public EmailService(JavaMailSender mailSender) {
        this.mailSender = mailSender;
    }

    /**
     * Runs once after injection, so fromEmail is already set when it is logged here. Only
     * MessagingException is caught: a failed connection is logged as an error and startup carries
     * on.
     */
    @PostConstruct
    public void validateMailConfig() {
        try {
            ((JavaMailSenderImpl) mailSender).testConnection();
            logger.info("Mail server connection OK ({})", fromEmail);
        } catch (MessagingException e) {
            logger.error("Mail server connection FAILED: {}", e.getMessage());
        }
    }

    /**
     * Callers must handle the RuntimeException thrown on a messaging failure; on success the send
     * is logged with the recipient address.
     */
    public void sendAccessLink(String toEmail, String customerName, String accessUrl) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // The second argument true makes the message multipart, and "UTF-8" sets the encoding,
            // so names with non-ASCII characters survive in both subject and body.
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            helper.setFrom(fromEmail);
            helper.setTo(toEmail);
            helper.setSubject("JDE Nordeno Build Manager - Welcome & Access Instructions");

            // Only customerName goes through escapeHtml. accessUrl appears twice, once as the
            // button link and once as copyable text, and fromEmail appears twice in the mailto
            // link at the end.
            String body = "<html><body style=\"font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;"
                    + "color:#333;line-height:1.6;max-width:600px;margin:0 auto;\">"
                    + "<div style=\"background:#1a1a2e;padding:20px 24px;border-radius:8px 8px 0 0;\">"
                    + "<h1 style=\"color:#fff;margin:0;font-size:1.3rem;\">JDE Nordeno Build Manager</h1>"
                    + "</div>"
                    + "<div style=\"padding:24px;background:#fff;border:1px solid #e0e0e0;border-top:none;"
                    + "border-radius:0 0 8px 8px;\">"
                    + "<p>Hello <strong>" + escapeHtml(customerName) + "</strong>,</p>"
                    + "<p>Welcome to the JDE Nordeno Build Manager. Your account has been approved and is "
                    + "ready to use.</p>"
                    + "<p style=\"text-align:center;margin:24px 0;\">"
                    + "<a href=\"" + accessUrl + "\" style=\"display:inline-block;padding:12px 28px;"
                    + "background:#1a1a2e;color:#fff;text-decoration:none;border-radius:4px;"
                    + "font-weight:600;font-size:0.95rem;\">Access Your Dashboard</a></p>"
                    + "<p style=\"font-size:0.85rem;color:#666;text-align:center;\">"
                    + "Or copy this URL: <code style=\"background:#f5f5f5;padding:2px 6px;border-radius:3px;\">"
                    + accessUrl + "</code></p>"
                    + "<hr style=\"border:none;border-top:1px solid #e0e0e0;margin:24px 0;\">"
                    + "<h2 style=\"font-size:1.1rem;color:#1a1a2e;margin-bottom:12px;\">Getting Started</h2>"
                    + "<p>Your dashboard allows you to upload JDE library files from your Deployment Server "
                    + "and generate the required artifacts. Here's how:</p>"
                    + "<h3 style=\"font-size:0.95rem;color:#1a1a2e;margin:16px 0 8px;\">Step 1 &mdash; Upload Your Files</h3>"
                    + "<p>Upload the JAR files from your JDE Deployment Server into the corresponding sections:</p>"
                    + "<table style=\"width:100%;border-collapse:collapse;margin:8px 0 16px;font-size:0.9rem;\">"
                    + "<tr style=\"border-bottom:1px solid #eee;\"><td style=\"padding:6px 8px;font-weight:600;\">"
                    + "JDBC Vendor Drivers</td><td style=\"padding:6px 8px;color:#666;\">From "
                    + "<code>//Deployment Server/E920/MISC/</code></td></tr>"
                    + "<tr style=\"border-bottom:1px solid #eee;\"><td style=\"padding:6px 8px;font-weight:600;\">"
                    + "System Classes</td><td style=\"padding:6px 8px;color:#666;\">From "
                    + "<code>//Deployment Server/E920/system/Classes/</code></td></tr>"
                    + "<tr style=\"border-bottom:1px solid #eee;\"><td style=\"padding:6px 8px;font-weight:600;\">"
                    + "System JAS</td><td style=\"padding:6px 8px;color:#666;\">From "
                    + "<code>//Deployment Server/E920/system/JAS/webclient.ear/webclient.war/WEB-INF/lib/</code></td></tr>"
                    + "<tr><td style=\"padding:6px 8px;font-weight:600;\">"
                    + "Web Services (sbfjars)</td><td style=\"padding:6px 8px;color:#666;\">From "
                    + "<code>//Deployment Server/E920/DV920/java/sbfjars/</code></td></tr>"
                    + "</table>"
                    + "<h3 style=\"font-size:0.95rem;color:#1a1a2e;margin:16px 0 8px;\">Step 2 &mdash; Build</h3>"
                    + "<p>Once your files are uploaded, choose a build action:</p>"
                    + "<ul style=\"margin:8px 0 16px;padding-left:20px;font-size:0.9rem;\">"
                    + "<li><strong>Generate Bundle</strong> &mdash; Creates the JDE library bundle (<em>jde-lib-wrapped</em>)</li>"
                    + "<li><strong>Generate WS</strong> &mdash; Creates the Web Service artifact (<em>StdWebService</em>)</li>"
                    + "<li><strong>Generate Both</strong> &mdash; Creates both artifacts in a single run (recommended)</li>"
                    + "<li><strong>Generate Workspace</strong> &mdash; Creates a Web Service workspace for development</li>"
                    + "</ul>"
                    + "<h3 style=\"font-size:0.95rem;color:#1a1a2e;margin:16px 0 8px;\">Step 3 &mdash; Download</h3>"
                    + "<p>When the build completes, download your generated files directly from the dashboard. "
                    + "You can download them individually or use the <strong>Download All</strong> button to get "
                    + "everything as a single ZIP file.</p>"
                    + "<hr style=\"border:none;border-top:1px solid #e0e0e0;margin:24px 0;\">"
                    + "<h2 style=\"font-size:1.1rem;color:#1a1a2e;margin-bottom:12px;\">Important Notes</h2>"
                    + "<ul style=\"margin:8px 0;padding-left:20px;font-size:0.9rem;\">"
                    + "<li>Your access link is <strong>permanent</strong> and unique to your account. "
                    + "Bookmark it for easy access.</li>"
                    + "<li>If you lose your link, visit the login page and enter your email to receive it again.</li>"
                    + "<li>After applying a JDE Tools Release or updating your Deployment Server, "
                    + "upload the new files and run the build again.</li>"
                    + "</ul>"
                    + "<hr style=\"border:none;border-top:1px solid #e0e0e0;margin:24px 0;\">"
                    + "<p style=\"font-size:0.85rem;color:#666;\">If you have any questions or need "
                    + "assistance, contact us at <a href=\"mailto:" + fromEmail + "\" "
                    + "style=\"color:#1a1a2e;\">" + fromEmail + "</a>.</p>"
                    + "<p>Regards,<br/><strong>Nordeno Connection Team</strong></p>"
                    + "</div></body></html>";

            // The flag true marks the text as HTML, so mail clients render the markup instead of
            // showing the tags.
            helper.setText(body, true);
            // Nothing is logged as sent until this call returns; a MessagingException from it
            // reaches the catch below.
            mailSender.send(message);
            logger.info("Access link email sent to {}", toEmail);
        } catch (MessagingException e) {
            logger.error("Failed to send email to {}: {}", toEmail, e.getMessage());
            // Wrapping in an unchecked exception lets the failure reach the caller, unlike the
            // notification method, which only logs.
            throw new RuntimeException("Failed to send email", e);
        }
    }

    /**
     * Sent to the service's own address, so whoever reads the sender mailbox learns of a new
     * request and can follow adminUrl.
     */
    public void sendNewCustomerNotification(String companyName, String email, String adminUrl) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");

            helper.setFrom(fromEmail);
            // Recipient and sender are the same configured address; no separate admin recipient is
            // used.
            helper.setTo(fromEmail);
            helper.setSubject("JDE Nordeno Build Manager - New Customer Request: " + companyName);

            // companyName and email are escaped before being placed in the table cells; adminUrl
            // is placed in the link as passed.
            String body = "<html><body>"
                    + "<h2>New Customer Access Request</h2>"
                    + "<p>A new customer has requested access to the Build Manager:</p>"
                    + "<table style=\"border-collapse:collapse;margin:1rem 0;\">"
                    + "<tr><td style=\"padding:4px 12px 4px 0;font-weight:bold;\">Company:</td>"
                    + "<td>" + escapeHtml(companyName) + "</td></tr>"
                    + "<tr><td style=\"padding:4px 12px 4px 0;font-weight:bold;\">Email:</td>"
                    + "<td>" + escapeHtml(email) + "</td></tr>"
                    + "</table>"
                    + "<p><a href=\"" + adminUrl + "\" "
                    + "style=\"display:inline-block;padding:10px 20px;background:#1a1a2e;"
                    + "color:#fff;text-decoration:none;border-radius:4px;\">"
                    + "Review in Admin Panel</a></p>"
                    + "<br/><p>JDE Nordeno Build Manager</p>"
                    + "</body></html>";

            helper.setText(body, true);
            mailSender.send(message);
            logger.info("New customer notification sent for '{}'", companyName);
        } catch (MessagingException e) {
            // The failure is only logged and not rethrown, so a caller that registers a customer
            // continues even if this mail fails.
            logger.error("Failed to send notification for '{}': {}", companyName, e.getMessage());
        }
    }

    // Escapes user-supplied text before embedding it in HTML; null is passed through unchanged
    private static String escapeHtml(String value) {
        // HtmlUtils escapes markup characters, e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;".
        return value == null ? null : HtmlUtils.htmlEscape(value);
    }
}
