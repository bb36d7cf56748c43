package com.duowan.huanjuwan.app.beans;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void savedAccountReadsBackAndEmptyTextIsNoAccount() {
		Account a = new Account();
		a.setId("42");
		a.setName("小明");
		a.setFrom(Account.FROM_QQ);
		a.setExpressIn(7200);
		a.setUpdateTime(1000);
		Account b = Account.parseAccount(a.toJsonString());
		assertEquals("42", b.getId());
		assertEquals("小明", b.getName());
		assertEquals(Account.FROM_QQ, b.getFrom());
		assertEquals(7200, b.getExpressIn());
		assertEquals(1000, b.getUpdateTime());
		assertNull(Account.parseAccount(""));
	}
}
