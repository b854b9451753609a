/** Long constants that fill the constant pool past index 255; the last one is 140 */
public class FarLongConstants {
	/**
	 * Each long other than 0 and 1 is loaded with ldc2_w from the constant pool and takes two pool
	 * entries, so the 139 values from 2 to 140 need 278 entries.
	 */
	public static void main(String[] args) {
		long[] a = {
			2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L, 22L,
			23L, 24L, 25L, 26L, 27L, 28L, 29L, 30L, 31L, 32L, 33L, 34L, 35L, 36L, 37L, 38L, 39L, 40L, 41L,
			42L, 43L, 44L, 45L, 46L, 47L, 48L, 49L, 50L, 51L, 52L, 53L, 54L, 55L, 56L, 57L, 58L, 59L, 60L,
			61L, 62L, 63L, 64L, 65L, 66L, 67L, 68L, 69L, 70L, 71L, 72L, 73L, 74L, 75L, 76L, 77L, 78L, 79L,
			80L, 81L, 82L, 83L, 84L, 85L, 86L, 87L, 88L, 89L, 90L, 91L, 92L, 93L, 94L, 95L, 96L, 97L, 98L,
			99L, 100L, 101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L, 111L, 112L, 113L, 114L,
			115L, 116L, 117L, 118L, 119L, 120L, 121L, 122L, 123L, 124L, 125L, 126L, 127L, 128L, 129L, 130L,
			131L, 132L, 133L, 134L, 135L, 136L, 137L, 138L, 139L, 140L
		};
		long sum = 0;
		for (int i = 0; i < a.length; i++)
			sum += a[i];
		// The sum of 2 to 140 is 140 * 141 / 2 - 1 = 9869.
		System.out.println(sum);
	}
}
