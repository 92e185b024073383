/*
 * Merges HTML pages from the html subfolder of the first argument into one PDF named report.pdf in
 * the second argument's directory, then optionally emails it. Each page is re-encoded in place,
 * from the charset named ANSI-1251 to UTF-8, before the renderer reads it. index.html is rendered
 * first and starts the PDF, and each further page is appended to the same open PDF. After the PDF
 * is finished and its stream closed, sendEmail gets the full argument array, and it only sends
 * when at least four arguments are given.
 */
import com.lowagie.text.DocumentException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.ParserConfigurationException;

import org.xhtmlrenderer.pdf.ITextRenderer;

class htm2pdf {

  /**
   * Pattern for the timestamp that sendEmail prints before it tries to send.
   */
  public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

  private static void convert(File input) throws IOException {
    // Re-encodes the file in place from windows-1251 to UTF-8,
    // going through a temporary file with a "t" suffix.
    FileInputStream fis = new FileInputStream(input);
    // Bytes are decoded with this charset, and read() then yields one char code at a time for the
    // copy loop.
    InputStreamReader isr = new InputStreamReader(fis, "ANSI-1251");

    Reader in = new BufferedReader(isr);

    FileOutputStream fos = new FileOutputStream(new File
        (input.toString() + 't'));
    System.out.print(fos.toString());
    OutputStreamWriter osw = new OutputStreamWriter(fos,
        "UTF-8");
    Writer out = new BufferedWriter(osw);
    int ch;
    // read() returns -1 at end of stream, so every char up to the end is copied unchanged into the
    // UTF-8 writer.
    while ((ch = in.read()) > -1) {
      out.write(ch);
    }
    // The buffered writer is closed first so that the temporary file holds all the text before it
    // replaces the input.
    out.close();
    in.close();
    // Delete-then-rename swaps the temporary file in under the original name; neither call's
    // boolean result is checked.
    input.delete();

    File temporary = new File(input.toString() + 't');
    temporary.renameTo(input);

  }

  public static void main(String[] args)
      throws ParserConfigurationException, IOException, DocumentException {

    if (args == null || args.length < 2) {
      System.err.println("Invalid arguments amount.\nAt least 2 args " +
          "needed for input and output dir.");
      return;
    }
    // For example, args[0] = "target" gives target/html as the folder that is scanned.
    File dirHTML = new File(args[0] + File.separatorChar + "html");
    // report.pdf is written inside the output directory args[1].
    String outputPDF = args[1] + File.separatorChar + "report.pdf";
    // The listing is taken once, before any file is converted.
    File[] list = dirHTML.listFiles();
    OutputStream os = new FileOutputStream(new File(outputPDF));
    ITextRenderer renderer = new ITextRenderer();
    System.out.println(dirHTML.toString() + File.separatorChar +
        "index.html");
    // Conversion must come before setDocument so the renderer parses the UTF-8 text.
    convert(new File(dirHTML.toString() + File.separatorChar +
        "index.html"));
    renderer.setDocument(new File(dirHTML.toString() + File
        .separatorChar + "index.html"));
    renderer.layout();
    // Passing false leaves the PDF open, so later pages can be appended with writeNextDocument
    // until finishPDF is called.
    renderer.createPDF(os, false);
    // Every entry whose name contains "results" is appended after index.html, in whatever order
    // listFiles returns.
    for (int i = 0; i <= list.length - 1; i++) {

      // Matching is by substring, so any name containing "results" anywhere is included.
      if (list[i].getName().indexOf("results") != -1) {
        System.out.println(list[i]);

        convert(list[i]);
        renderer.setDocument(list[i]);
        renderer.layout();
        renderer.writeNextDocument();
      }
    }

    // finishPDF must follow the last appended page and come before os.close().
    renderer.finishPDF();
    System.out.println("TestNG PDF generated");
    os.close();
    sendEmail(outputPDF, args);
  }

  private static void sendEmail(String outputPDF, String[] args) {
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
    System.out.println(sdf.format(cal.getTime()));

    // args[2] is the inline image path and args[3] is the mail properties file, so at least four
    // arguments are needed.
    if (args.length > 3) {

      try {

        String imagePath = args[2];
        Properties emailProperties = new Properties();
        try (FileInputStream settings = new FileInputStream(args[3])) {
          emailProperties.load(settings);
        }
        final String login = emailProperties.getProperty("mail.login");
        final String pass = emailProperties.getProperty("mail.password");

        // A missing or empty mail.login skips sending and only prints a message.
        if (login != null && !login.equals("")) {

          Authenticator auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
              return new PasswordAuthentication(login, pass);
            }
          };
          Session session = Session.getDefaultInstance(emailProperties, auth);
          MimeMessage msg = new MimeMessage(session);
          msg.setFrom(new InternetAddress(login));

          // The last argument labels the subject. For example, with arguments in, out, img.png,
          // mail.properties, nightly, the subject is "Test suite has been executed (nightly) ". If
          // that argument contains "@", the plain subject is used.
          String infoText = args[args.length - 1];
          String text;
          if (!infoText.contains("@")) {

            text = "Test suite has been executed (" + infoText + ") ";
          } else {

            text = "Test suite has been executed";
          }

          msg.setSubject(text);

          // Every argument containing "@" becomes a TO recipient, in argument order.
          for (int i = 0; i <= args.length - 1; i++) {
            if (args[i].contains("@")) {

              msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(args[i]));
            }
          }
          // This only prints a warning, and sending is still attempted.
          if (msg.getAllRecipients() == null) {

            System.err.println("No recipients entered!");
          }
          // The "related" type lets the HTML part's cid:image reference resolve to the part whose
          // Content-ID is <image>.
          MimeMultipart multipart = new MimeMultipart("related");

          BodyPart messageBodyPart = new MimeBodyPart();

          String htmlText = "<H1>Test results</H1>" +
              "<img src=\"cid:image\">";
          messageBodyPart.setContent(htmlText, "text/html");
          multipart.addBodyPart(messageBodyPart);

          messageBodyPart = new MimeBodyPart();
          DataSource fds = new FileDataSource(imagePath);

          messageBodyPart.setDataHandler(new DataHandler(fds));
          messageBodyPart.setHeader("Content-ID", "<image>");
          messageBodyPart.setFileName(fds.getName());
          MimeBodyPart attachFilePart = new MimeBodyPart();
          FileDataSource fds2 = new FileDataSource(outputPDF);
          attachFilePart.setDataHandler(new DataHandler(fds2));
          attachFilePart.setFileName(fds2.getName());
          multipart.addBodyPart(attachFilePart);
          // The parts end up in this order: HTML body, PDF attachment, then image.
          multipart.addBodyPart(messageBodyPart);
          msg.setContent(multipart);

          Transport.send(msg);
          System.out.println("Everything is great, bro!");
          System.out.println("Mail sent");
        } else {

          System.err.println("Login @ mail.login property is empty\nExiting...");
        }
      } catch (AddressException e) {

        // AddressException is caught before MessagingException because it is a subclass, so
        // address errors reach this handler.
        e.printStackTrace();
      } catch (MessagingException e) {

        e.printStackTrace();
      } catch (FileNotFoundException e) {

        // FileNotFoundException must precede IOException for the same subclass reason, so only a
        // missing settings file gives this message.
        System.err.println("Settings file not found!");
      } catch (IOException e) {

        System.err.println("Settings file reading error!");
      }
    }
  }
}
