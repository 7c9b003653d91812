package signertest;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JButtonMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JRadioButtonFixture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the window under Xvfb. Surefire puts stubs/ first on PATH and points TOKEN_FILE at a
 * file that each test writes, holding a JaCarta token.
 */
public class MainWindowTest 
{

    private FrameFixture window;

    @Before
    public void setUp() throws Exception {
        Files.write(new File(System.getenv("TOKEN_FILE")).toPath(), Arrays.asList("JaCarta GOST 2.0", "Ivanov", "Petrov"), UTF_8);
        window = new FrameFixture(GuiActionRunner.execute(() -> new MainWindow()));
        window.show();
    }

    @After
    public void tearDown() {
        window.cleanUp();
    }

    @Test
    public void startShowsTitleAndJaCartaPin() {
        window.requireTitle("SignerGUI 1.0.20");
        window.textBox(new GenericTypeMatcher<JPasswordField>(JPasswordField.class) {
            @Override
            protected boolean isMatching(JPasswordField field) {
                return true;
            }
        }).requireText("0987654321");
    }

    @Test
    public void modeSetsProcessButtonText() {
        radioButton("Файл").click();
        window.button(JButtonMatcher.withText("ПОДПИСАТЬ")).requireVisible();
        radioButton("Декларация").click();
        window.button(JButtonMatcher.withText("ЗАШИФРОВАТЬ")).requireVisible();
    }

    private JRadioButtonFixture radioButton(String text) {
        return window.radioButton(new GenericTypeMatcher<JRadioButton>(JRadioButton.class) {
            @Override
            protected boolean isMatching(JRadioButton button) {
                return text.equals(button.getText());
            }
        });
    }
}
