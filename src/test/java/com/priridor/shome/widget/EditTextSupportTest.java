/*
 * Checks EditTextSupport's validation rules: check builds a field, applies semicolon-separated
 * rules and a text, and returns the error that validate leaves, or null when the text passes.
 */
package com.priridor.shome.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priridor.smarthome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextSupportTest {

	/** The error the rules give the text, or null when it passes. */
	private static String check(String rules, String text) {
		EditTextSupport field = new EditTextSupport(RuntimeEnvironment.getApplication());
		field.setValidateTypes(rules.split(";"));
		field.setText(text);
		boolean valid = field.validate();
		// The result of validate and the presence of an error must agree, so a refusal always
		// carries a message and a pass carries none.
		assertEquals(valid, field.getError() == null);
		return valid ? null : field.getError().toString();
	}

	@Test
	public void eachRuleRefusesWithItsMessageAndTheFirstFailingRuleWins() {
		String empty = RuntimeEnvironment.getApplication().getString(R.string.validator_not_empty);
		// Blank text fails required before email is tried, so the first failing rule's message is
		// the one kept.
		assertEquals(empty, check("required;email", " "));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_email), check("required;email", "demo@"));
		assertEquals(null, check("required;email", "demo@service.example"));
		// Bound rules build their messages from their parameters; max[999] prints 999.0, showing
		// the limit is read as a floating-point number.
		assertEquals("长度应在6到16之间", check("length[6,16]", "12345"));
		assertEquals(null, check("length[6,16]", "123456"));
		assertEquals("不能大于999.0", check("max[999]", "1000"));
		// -21 fails min, so max is never reached.
		assertEquals("不能小于-20.0", check("min[-20];max[50]", "-21"));
		assertEquals(null, check("domain", "service.example"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_domain), check("domain", "not a domain"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_ip), check("ipv4", "256.1.1.1"));
		// Ten digits fail the mobile rule.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validator_not_available_mobilephone), check("mobile", "1380013800"));
	}

	@Test
	public void aNumberRuleRefusesText() {
		EditTextSupport field = new EditTextSupport(RuntimeEnvironment.getApplication());
		// A numeric rule given non-numeric text fails instead of passing, while a number within
		// the bound passes.
		field.setValidateTypes(new String[] {"max[10]"});
		field.setText("abc");
		assertFalse(field.validate());
		field.setText("9");
		assertTrue(field.validate());
	}
}
