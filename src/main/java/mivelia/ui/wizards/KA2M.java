/*
 * Builds an ordered map from algorithm name to a size-to-signature table, read from a properties
 * resource. Each value is a comma list of "size.signature" entries. If the resource is missing or
 * unreadable, built-in defaults are used instead. Under limited key policy only RSA is kept. The
 * DEFAULT entry picks which size and signature are preselected.
 */
package mivelia.ui.wizards;

import mivelia.Log;
import mivelia.crypto.Hut8;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BiConsumer;

import javax.swing.DefaultComboBoxModel;

import org.slf4j.Logger;

class KA2M extends LinkedHashMap<String,KS2SA> {
	private final DefaultComboBoxModel<String> keys_as_box;
	private final String keyDefault;

	KA2M(String resourcePath, Logger LOG) {
		super(4, 0.9f);
		this.keys_as_box = new DefaultComboBoxModel<>(new Vector<>(5,2));

		// Splits at the first dot found from index 2 onward, so "2048.SHA256withRSA" gives "2048"
		// and "SHA256withRSA".
		final BiConsumer<String,String[]> spliter = (thestring, ret) -> {
			int last = thestring.indexOf('.', 2);
			ret[0] = thestring.substring(0, last);
			ret[1] = thestring.substring(last + 1);
		};
		
		final Properties props = new Properties();
		try {
			// requireNonNull turns a missing resource into an exception, so a missing file falls
			// back the same way as a read error.
			props.load(Objects.requireNonNull(GenKeyPairPanel.class.getResourceAsStream(resourcePath),"keygen.properties file not found, using built in defaults"));
		}
		catch(NullPointerException | IOException ex) {
			LOG.warn(Log.d(ex));
			// Discards anything partly loaded before the defaults are installed.
			props.clear();
			props.setProperty("RSA", "2048.SHA256withRSA");
			props.setProperty("DSA", "2048.SHA256withDSA");
			props.setProperty("DEFAULT", "RSA,2048.SHA256withRSA");
		}
		
		// Removes DEFAULT before the loop so it is not listed as an algorithm.
		final String defaults[] = props.getProperty("DEFAULT").split(",");
		props.remove("DEFAULT");
		
		final boolean cryptoLimited = !Hut8.unlimitedKeys();
		props.forEach((o,o1) -> {
			final String algo = (String)o;
			if(cryptoLimited && !algo.equals("RSA")) {
				LOG.warn("Not listing {} algorithms due to jurisdiction policy.",algo);
				return;
			}
			final KS2SA keysizes = new KS2SA();
			for (String value : ((String)o1).split(",")) {
				final String[] prop = new String[2];
				spliter.accept(value, prop);
				DefaultComboBoxModel<String> sizes = keysizes.get(prop[0]);
				if (sizes == null) {
					sizes = new DefaultComboBoxModel<>(new Vector<>(5, 2));
					keysizes.put(prop[0], sizes);
				}
				sizes.addElement(prop[1]);
			}
			super.put(algo,keysizes.donePopulating());
			keys_as_box.addElement(algo);
		});
		// No algorithm is selected at the start.
		keys_as_box.setSelectedItem(null);

		String[] defaultXkey = defaults;
		KS2SA defKeyz = this.get(defaultXkey[0]);
		keyDefault = defaultXkey[0];
		spliter.accept(defaultXkey[1], defaultXkey);
		// The DEFAULT algorithm must be one of those kept above; otherwise defKeyz is null here.
		defKeyz.keysBox().setSelectedItem(defaultXkey[0]);
		defKeyz.get(defaultXkey[0]).setSelectedItem(defaultXkey[1]);
	}
	
	DefaultComboBoxModel<String> keysBox() {
		return keys_as_box;
	}
	
	String getKeyDefault() { return keyDefault;}
}
