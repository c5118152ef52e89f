/*
 * Checks CalculatingString.getAnswer on precedence, left-to-right order, decimals, a dropped
 * trailing operator, text that yields 0 and division by zero giving infinity.
 */
package engine.discount.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatingStringTest
{
	private static void assertAnswer(double expected, String text)
	{
		assertEquals(text, expected, CalculatingString.getAnswer(text), 1e-9);
	}

	@Test
	public void answerRules()
	{
		assertAnswer(18, "12+3*2");
		assertAnswer(95, "100-20/4");
		assertAnswer(3, "10-4-3");
		assertAnswer(2, "16/4/2");
		assertAnswer(3.75, "1.5+2.25");
		assertAnswer(3.5, "7/2");
		assertAnswer(12, "12+");
		assertAnswer(6, "2*3/");
		assertAnswer(0, "0.");
		assertAnswer(0, "");
		// A second point makes Double.parseDouble throw, so the catch returns 0.
		assertAnswer(0, "12..5");
		assertAnswer(0, "abc");
		assertEquals(Double.POSITIVE_INFINITY, CalculatingString.getAnswer("1/0"), 0);
	}
}
