package com.telnovia.g2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ErrorCodesTest {

	@Test
	public void codesWithOtherCharactersAreLeftOut() {
		ErrorCodes codes = new ErrorCodes(new String[]{"P0300", "P0\u000000", "", "C1-23"}, null, true);
		assertEquals(Arrays.asList("P0300"), codes.getErrorCodeElement());
		assertTrue(codes.isEngineLight());
	}

	@Test
	public void noCodesGiveAnEmptyList() {
		assertTrue(new ErrorCodes(null, null, false).getErrorCodeElement().isEmpty());
	}
}
