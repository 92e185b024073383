/*
 * Exercises htm2pdf.main end to end on a report folder built in a temporary directory. Given only
 * the report path, main changes nothing; given an output folder, it writes one report.pdf and
 * rewrites the windows-1251 results page as UTF-8. Given an image, mail settings and recipients,
 * it mails the PDF through GreenMail's local SMTP server. Mail runs go through run, which starts a
 * separate JVM and returns its exit status, so received mail is checked only after that process
 * ends.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class htm2pdfTest {

  /**
   * report() stores this text in windows-1251, so reading it back equal with that charset shows
   * the file was untouched, and reading it equal as UTF-8 shows it was converted.
   */
  private static final String CYRILLIC = "<html><body><p>Отчёт о тестах</p></body></html>";
  private static final String CSS = "body { color: red; }";
  private static final Charset WINDOWS_1251 = Charset.forName("windows-1251");

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Rule
  public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

  // A report folder whose path holds "results": index.html, two results pages and a css file.
  private File report() throws Exception {
    // Two names make the nested folders test-results/html; tests reach pages as html/... under the
    // returned parent.
    File html = tmp.newFolder("test-results", "html");
    write(new File(html, "index.html"), "<html><body><h1>Suite</h1></body></html>", UTF_8);
    write(new File(html, "suite1_results.html"), CYRILLIC, WINDOWS_1251);
    write(new File(html, "suite2_results.html"), "<html><body><p>two</p></body></html>", UTF_8);
    write(new File(html, "reportng.css"), CSS, UTF_8);
    return html.getParentFile();
  }

  private static void write(File file, String text, Charset charset) throws Exception {
    Files.write(file.toPath(), text.getBytes(charset));
  }

  private static String read(File file, Charset charset) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), charset);
  }

  // Runs htm2pdf.main in a JVM of its own, as a user does: its default mail session and the one
  // GreenMail takes in this JVM refuse each other.
  private static int run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home")
        + "/bin/java", "-cp", System.getProperty("java.class.path"), "htm2pdf"));
    command.addAll(Arrays.asList(args));
    // inheritIO shows the child's output in this test's console; waitFor blocks until the child
    // exits and returns its exit status.
    return new ProcessBuilder(command).inheritIO().start().waitFor();
  }

  @Test
  public void oneArgumentWritesNothing() throws Exception {
    File report = report();
    htm2pdf.main(new String[] {report.getPath()});
    assertEquals(CYRILLIC, read(new File(report, "html/suite1_results.html"), WINDOWS_1251));
  }

  @Test
  public void reportBecomesOnePdfInOutputFolder() throws Exception {
    File report = report();
    File out = tmp.newFolder("out");
    htm2pdf.main(new String[] {report.getPath(), out.getPath()});

    PdfReader pdf = new PdfReader(new File(out, "report.pdf").getPath());
    assertEquals(3, pdf.getNumberOfPages());
    pdf.close();
    // Decoding as UTF-8 must give the Cyrillic text back, so the results page has been rewritten
    // in UTF-8 in place, while the css file keeps its bytes.
    assertEquals(CYRILLIC, read(new File(report, "html/suite1_results.html"), UTF_8));
    assertEquals(CSS, read(new File(report, "html/reportng.css"), UTF_8));
  }

  @Test
  public void mailsReportToEachRecipient() throws Exception {
    greenMail.setUser("reports@localhost", "secret");
    File image = tmp.newFile("logo.png");
    // A real 1x1 PNG, so the message has an image to embed.
    ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", image);
    // Arguments are report folder, output folder, image, settings file, recipients, and a trailing
    // word that ends up in parentheses in the subject; the settings path is relative to the
    // working directory the child inherits.
    assertEquals(0, run(report().getPath(), tmp.newFolder("out").getPath(), image.getPath(),
        "stubs/mail.properties", "qa@one.test", "lead@two.test", "INFO"));

    Managers managers = greenMail.getManagers();
    for (String recipient : new String[] {"qa@one.test", "lead@two.test"}) {
      List<StoredMessage> inbox = managers.getImapHostManager()
          .getInbox(managers.getUserManager().getUserByEmail(recipient)).getMessages();
      assertEquals(1, inbox.size());
      MimeMessage msg = inbox.get(0).getMimeMessage();
      assertEquals("reports@localhost", msg.getFrom()[0].toString());
      assertEquals("Test suite has been executed (INFO)", msg.getSubject());
      Multipart parts = (Multipart) msg.getContent();
      // The parts are an HTML body that points at cid:image, the PDF attachment, and the image
      // whose Content-ID matches that cid.
      assertEquals(3, parts.getCount());
      assertTrue(((String) parts.getBodyPart(0).getContent()).contains("src=\"cid:image\""));
      assertEquals("report.pdf", parts.getBodyPart(1).getFileName());
      assertArrayEquals(new String[] {"<image>"}, parts.getBodyPart(2).getHeader("Content-ID"));
    }
  }

  @Test
  public void sendsNothingWithoutSettingsLoginOrRecipients() throws Exception {
    String report = report().getPath();
    String out = tmp.newFolder("out").getPath();
    String image = tmp.newFile("logo.png").getPath();
    File noLogin = tmp.newFile("nologin.properties");
    write(noLogin, "mail.login=\n", UTF_8);
    // Each row lacks one thing: a settings file that exists, a login, settings and recipients, or
    // recipients. The image here is an empty file, not a PNG.
    String[][] runs = {
        {report, out, image, new File(tmp.getRoot(), "missing.properties").getPath(), "qa@one.test"},
        {report, out, image, noLogin.getPath(), "qa@one.test"},
        {report, out, image},
        {report, out, image, "stubs/mail.properties"},
    };
    for (String[] args : runs) {
      // A run that cannot mail must still exit with status 0.
      assertEquals(0, run(args));
    }
    // This is counted once after all four runs, so mail sent by any one of them fails the test.
    assertEquals(0, greenMail.getReceivedMessages().length);
  }
}
