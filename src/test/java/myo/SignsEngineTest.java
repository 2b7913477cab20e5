/*
 * Tests SignsEngine.getSign on 16 x 1 matrices, one label per row. Cases are grouped into Arriba,
 * Medio and Bajo, plus rules that match nothing and return 23. Each group drops or changes one row
 * to step between neighbouring results. The mixed cases show which group wins when a matrix fits
 * two.
 */
package myo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignsEngineTest
{
	private final SignsEngine engine = new SignsEngine();

	/** A 16 x 1 matrix whose rows hold -1.0, a label no rule tests, except the given row/value pairs. */
	private int sign(double... rowValuePairs)
	{
		double[][] matrix = new double[16][1];
		for (double[] row : matrix)
			row[0] = -1.0;
		// Reads flat pairs: sign(1, 0, 5, 2) sets row 1 to 0 and row 5 to 2.
		for (int i = 0; i < rowValuePairs.length; i += 2)
			matrix[(int) rowValuePairs[i]][0] = rowValuePairs[i + 1];
		return engine.getSign(matrix);
	}

	@Test
	public void arriba()
	{
		// Rows 1 to 4 at 0 give 1; without row 4 it is 2, and without row 3 it is 3.
		assertEquals(1, sign(1, 0, 2, 0, 3, 0, 4, 0));
		assertEquals(2, sign(1, 0, 2, 0, 3, 0));
		assertEquals(3, sign(1, 0, 2, 0));
		assertEquals(4, sign(1, 0, 5, 0, 6, 0));
		assertEquals(5, sign(1, 0, 5, 0));
		assertEquals(7, sign(1, 0, 5, 1, 7, 1));
		assertEquals(9, sign(1, 0, 5, 2));
	}

	@Test
	public void medio()
	{
		// Every Medio case sets row 15 to 1 and varies rows 8 to 13.
		assertEquals(10, sign(15, 1, 8, 0, 9, 1, 10, 0));
		assertEquals(11, sign(15, 1, 8, 0, 9, 1));
		assertEquals(13, sign(15, 1, 8, 0, 11, 0));
		assertEquals(14, sign(15, 1, 8, 0, 11, 1, 13, 0));
		assertEquals(16, sign(15, 1, 8, 0, 11, 2));
		assertEquals(17, sign(15, 1, 8, 1));
		assertEquals(18, sign(15, 1, 8, 2));
		// an Arriba short gesture whose row 7 matches nothing falls through to Medio
		assertEquals(17, sign(1, 0, 2, 1, 5, 1, 15, 1, 8, 1));
	}

	@Test
	public void bajo()
	{
		// With row 1 at 2, row 14 labels 0 to 3 map to 19 to 22.
		assertEquals(19, sign(1, 2, 14, 0));
		assertEquals(20, sign(1, 2, 14, 1));
		assertEquals(21, sign(1, 2, 14, 2));
		assertEquals(22, sign(1, 2, 14, 3));
		// Medio is checked first
		assertEquals(18, sign(1, 2, 14, 0, 15, 1, 8, 2));
	}

	@Test
	public void sixRulesAndDefault()
	{
		assertEquals(22, sign(15, 6));
		assertEquals(15, sign(1, 6, 2, 6));
		assertEquals(23, sign(1, 6));
		// All rows at -1 fall through to 23.
		assertEquals(23, sign());
	}
}
