package engine.discount.calculator;

/**
 * Works out the value of the price field's expression: numbers with a '.' decimal point joined by
 * + - * and /, where * and / bind tighter than + and -, and equal ones go left to right.
 */
public class CalculatingString
{
	/**
	 * The text is read on every key, so it may still end in an operator, which is left out. Empty
	 * or unreadable text gives 0.
	 */
	public static Double getAnswer(String s)
	{
		// Splitting before and after each operator leaves numbers and operators in turn.
		String[] tokens = s.split("(?<=[-+*/])|(?=[-+*/])");
		try
		{
			double sum = 0;
			double term = Double.parseDouble(tokens[0]);
			char sumOp = '+';
			for (int i = 1; i + 1 < tokens.length; i += 2)
			{
				char op = tokens[i].charAt(0);
				double value = Double.parseDouble(tokens[i + 1]);
				if (op == '*')
					term *= value;
				else if (op == '/')
					term /= value;
				else
				{
					sum = (sumOp == '+' ? sum + term : sum - term);
					sumOp = op;
					term = value;
				}
			}
			return (sumOp == '+' ? sum + term : sum - term);
		}
		catch (Exception e)
		{
			return 0d;
		}
	}
}
