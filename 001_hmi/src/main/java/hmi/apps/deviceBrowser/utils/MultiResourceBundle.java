package hmi.apps.deviceBrowser.utils;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Resource bundle over an OEM bundle and a base bundle: a key of the OEM bundle wins. The company tokens in the texts
 * are replaced, so that FXML {@code %keys} get them too.
 *
 */
public class MultiResourceBundle extends ResourceBundle {
    private final ResourceBundle oemBundle;
    private final ResourceBundle baseBundle;

    public MultiResourceBundle(ResourceBundle oemBundle, ResourceBundle baseBundle) {
        this.oemBundle = oemBundle;
        this.baseBundle = baseBundle;
    }

    @Override
    protected Object handleGetObject(String key) {
        Object value = null;
        if (oemBundle.containsKey(key)) {
            value = oemBundle.getObject(key);
        } else if (baseBundle.containsKey(key)) {
            value = baseBundle.getObject(key);
        }
        return value instanceof String ? AbstractCompanyDefaults.replaceTokens((String) value) : value;
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new HashSet<>(baseBundle.keySet());
        keys.addAll(oemBundle.keySet());
        return Collections.enumeration(keys);
    }
}
