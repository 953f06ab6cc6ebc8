/*
 * Maps each key size to a combo model of signature algorithms. donePopulating removes duplicates
 * from each model, sorts it and fills the sizes box.
 */
package mivelia.ui.wizards;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

class KS2SA extends LinkedHashMap<String,DefaultComboBoxModel<String>> {
	private final DefaultComboBoxModel<String> keys_as_box;
	KS2SA() {
		super(7, 0.9f);
		keys_as_box = new DefaultComboBoxModel<>(new Vector<>(5,2));
	}
	KS2SA donePopulating() {
		
		this.values().forEach((keySizes) -> {
			// The HashSet drops repeated signatures, and sorted() then restores a lexical order.
			final Set<String> ordered_collection = new HashSet<>();
			for (int i = 0; i < keySizes.getSize(); i++) {
				ordered_collection.add(keySizes.getElementAt(i));
			}
			keySizes.removeAllElements();
			ordered_collection.stream().sorted().forEach(keySizes::addElement);
		});
		// Sizes are added in insertion order, so calling this a second time would list them twice.
		this.keySet().forEach(keys_as_box::addElement);
		
		return this;
	}
	
	DefaultComboBoxModel<String> keysBox() {
		return keys_as_box;
	}
}
