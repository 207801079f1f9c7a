package com.ss.union.gamecommon.util;

import static org.junit.Assert.assertEquals;

import com.ss.union.gamecommon.netlib.NameValuePair;
import com.ss.union.login.sdk.LoginConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Query building as SpipeData (GET with a query), AccountApi (GET without parameters) and
 * PayOrderTask (url and parameters apart, for a form POST) use it.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @Test
    public void parametersAreUtf8EncodedAndJoinedOntoTheUrl() {
        UrlBuilder notice = new UrlBuilder(LoginConfig.NOTICE_INFO);
        notice.addParam("client_key", "a b&c=d/中");
        notice.addParam("version_name", "1.0");
        // Values are form-encoded as UTF-8: a space becomes "+", "&", "=" and "/" are escaped, and
        // 中 becomes its three bytes E4 B8 AD.
        assertEquals(LoginConfig.NOTICE_INFO + "?client_key=a+b%26c%3Dd%2F%E4%B8%AD&version_name=1.0",
                notice.toString());

        // A url that already has a query gets "&" before the new parameter, not a second "?".
        UrlBuilder withQuery = new UrlBuilder("sslocal://webview?url=x");
        withQuery.addParam("title", "t");
        assertEquals("sslocal://webview?url=x&title=t", withQuery.build());

        // With no parameters the url comes back unchanged, with no trailing "?".
        assertEquals(LoginConfig.HAS_BOUND, new UrlBuilder(LoginConfig.HAS_BOUND).toString());

        UrlBuilder order = new UrlBuilder("https://api.example/game_sdk/trade/direct_pay");
        order.addParam("total_amount", 600);
        // This is 2^53 + 1, which a double cannot hold exactly; the expected text keeps its last
        // digit.
        order.addParam("coupon_no", 9007199254740993L);
        order.addParam("subject", "金币");
        // getUrl leaves the parameters out. The list keeps them in the order added and does not
        // encode them.
        assertEquals("https://api.example/game_sdk/trade/direct_pay", order.getUrl());
        List<NameValuePair> form = order.getParamList();
        assertEquals("total_amount=600&coupon_no=9007199254740993&subject=金币",
                form.get(0) + "&" + form.get(1) + "&" + form.get(2));
    }

    /** IdCache, the other id/time string store here: an id added again moves to its new time. */
    @Test
    public void idAddedAgainToAFullIdCacheMovesToItsNewTimeAndEvictsNothing() {
        IdCache cache = new IdCache(5);
        // Five ids in a cache of five, so the cache is full before the add.
        cache.loadIds("1|100@2|200@3|300@4|400@5|500");
        IdCache.Id again = cache.new Id();
        again.parseString("3|600");
        cache.addId(again);
        assertEquals("1|100@2|200@4|400@5|500@3|600", cache.saveIds());
    }
}
