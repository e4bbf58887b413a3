/*
 * Shows the license text in a WebView, loaded from a resource whose name depends on the default
 * locale. The agree button is re-enabled only once the page is scrolled to its bottom, checked
 * after scrolling, mouse drags and certain navigation keys. Callers attach the agree and disagree
 * handlers after loading.
 */
package hmi.apps.deviceBrowser.controller;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class LicenseAgreementPaneController implements Initializable {

    @FXML
    private WebView licenseWebView;

    @FXML
    private Button agreeButton;

    @FXML
    private Button disagreeButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // Only English and German have their own file. A language such as "fr" falls back to "en".
        if (!lang.matches("(en)|(de)")) {
            lang = "en";
        }
        // For "de" this looks up the key DEVICE_BROWSER_EULA_FILE_NAME_DE, and the value is
        // resolved relative to this class.
        String resourceLicenseName = AbstractCompanyDefaults.getString("DEVICE_BROWSER_EULA_FILE_NAME_" + lang.toUpperCase());
        URL eulaURL = getClass().getResource(resourceLicenseName);
        WebEngine webEngine = licenseWebView.getEngine();
        webEngine.load(eulaURL.toExternalForm());

        licenseWebView.setOnScroll(event -> {
            // Enabled only at the exact bottom. For example, a page with scrollHeight 1200 and
            // innerHeight 400 gives a max of 800, so scrollTop 799 keeps agree disabled.
            agreeButton.disableProperty().setValue(getVScrollValue() != getVScrollMax());
        });

        licenseWebView.setOnMouseDragged(event -> {
            agreeButton.disableProperty().setValue(getVScrollValue() != getVScrollMax());
        });

        licenseWebView.setOnKeyPressed(event -> {
            KeyCode keyCode = event.getCode();
            // Only these four keys re-check the scroll position.
            if (keyCode.equals(KeyCode.PAGE_UP)
                    || keyCode.equals(KeyCode.PAGE_DOWN)
                    || keyCode.equals(KeyCode.UP)
                    || keyCode.equals(KeyCode.DOWN)) {
                agreeButton.disableProperty().setValue(getVScrollValue() != getVScrollMax());
            }
        });
    }

    void addAgreeAction(EventHandler<ActionEvent> eventHandler) {
        // setOnAction replaces any handler set before, so only the most recent one runs.
        agreeButton.setOnAction(eventHandler);
    }

    void addDisAgreeAction(EventHandler<ActionEvent> eventHandler) {
        disagreeButton.setOnAction(eventHandler);
    }

    private int getVScrollValue() {
        return (int) licenseWebView.getEngine().executeScript("document.body.scrollTop");
    }

    public int getVScrollMax() {
        // The distance the page can scroll: total content height minus the visible viewport
        // height.
        return (int) licenseWebView.getEngine().executeScript("document.body.scrollHeight -  window.innerHeight");
    }
}
