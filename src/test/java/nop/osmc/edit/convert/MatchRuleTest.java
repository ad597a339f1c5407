/*
 * Checks what a MatchRule reports as its match after evaluate: the found text for a regex
 * condition, and null for a negated one.
 */
package nop.osmc.edit.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchRuleTest {

	/**
	 * Wraps a fixed landuse tag and the given condition and value in an anonymous MatchRecord.
	 */
	private static MatchRule rule(int condition, String value) {
		return new MatchRule(new MatchRecord() {
			public int getCondition() { return condition; }
			public String getTag() { return "landuse"; }
			public String getValue() { return value; }
		});
	}

	@Test
	public void matchOfARegexRuleIsTheFoundTextAndNoneForANegatedOne() {
		MatchRule regex = rule(MatchRule.Type.REGEX, "fore?st");
		assertTrue(regex.evaluate(null, "forest", null));
		assertEquals("forest", regex.getMatch("landuse"));

		MatchRule notRegex = rule(MatchRule.Type.NOT_REGEX, "meadow");
		assertTrue(notRegex.evaluate(null, "forest", null));
		assertNull(notRegex.getMatch("landuse"));
	}
}
