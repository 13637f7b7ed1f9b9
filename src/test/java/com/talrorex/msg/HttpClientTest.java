package com.talrorex.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.http.Consts;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;

class HttpClientTest {
	@Test
	void paramsKeepsPairsInOrder() {
		assertEquals("b=2&a=1", URLEncodedUtils.format(HttpClient.params("b", "2", "a", "1"), Consts.UTF_8));
	}

	@Test
	void paramsRefusesOddCountEmptyNameAndNullValue() {
		assertThrows(IllegalArgumentException.class, () -> HttpClient.params("a", "1", "b"));
		assertThrows(IllegalArgumentException.class, () -> HttpClient.params("", "1"));
		assertThrows(NullPointerException.class, () -> HttpClient.params("a", null));
		assertThrows(NullPointerException.class, () -> HttpClient.params((String[]) null));
	}
}
