/*
 * Checks how tokens travel between agents, by cookie or by a URL query parameter named idt
 * according to XferMode. It also covers the redirect helpers of the SpAgent and IdpAgent
 * singletons. Each sending call writes into resp. received and receivedCookie replay what was sent
 * on a fresh request to an agent of the opposite role and check its action code. They also replace
 * resp, so each flow step reads only its own output.
 */
package com.fenmedex.liberty.idtoken;

import static com.fenmedex.liberty.idtoken.TokenTest.*;
import static org.junit.Assert.*;

import com.fenmedex.liberty.idtoken.idp.IdpAgent;
import com.fenmedex.liberty.idtoken.sp.SpAgent;

import java.net.URLDecoder;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TransferTest
{
    private final MockHttpServletRequest req = new MockHttpServletRequest();
    /**
     * Not final because the helpers swap in a new response after reading each redirect.
     */
    private MockHttpServletResponse resp = new MockHttpServletResponse();

    @Test
    public void cookieTransfer() throws Exception
    {
        ProviderAgent sp = agent("sp", "cookie", "Domain", "example.org");
        IDToken token = sp.createLoginRequest("idp1");
        sp.setTokenForCookie(token, req, resp);
        Cookie sent = resp.getCookie("IDToken");
        assertEquals("example.org", sent.getDomain());
        // 300 seconds is the cookie lifetime expected when no max age is configured.
        assertEquals(300, sent.getMaxAge());

        MockHttpServletRequest in = new MockHttpServletRequest();
        in.setCookies(sent);
        MockHttpServletResponse out = new MockHttpServletResponse();
        assertEquals(token.getAttributes(), agent("idp", "cookie").extractTokenFromCookie(in, out).getAttributes());
        // Reading the token also expires its cookie: the response carries the same name with max
        // age 0 and path "/".
        assertEquals(0, out.getCookie("IDToken").getMaxAge());
        assertEquals("/", out.getCookie("IDToken").getPath());
        // A cookie-mode agent refuses to put a token in a query string, and a query-mode agent
        // refuses cookies.
        assertRefused(() -> sp.setTokenForQuery(token, SSO));
    }

    @Test
    public void queryTransfer() throws Exception
    {
        ProviderAgent sp = agent("sp", "query");
        IDToken token = sp.createLoginRequest("idp1");
        String url = sp.setTokenForQuery(token, SSO + "?x=1");
        // The URL already has a query, so the token is appended after '&'.
        assertTrue(url, url.startsWith(SSO + "?x=1&idt="));
        // The offset 4 skips "idt="; the value is URL-decoded by hand, as a servlet container
        // would decode a real parameter.
        req.setParameter("idt", URLDecoder.decode(url.substring(url.indexOf("idt=") + 4), "UTF-8"));
        assertEquals(token.getAttributes(), agent("idp", "query").extractTokenFromQuery(req, resp).getAttributes());
        assertRefused(() -> sp.setTokenForCookie(token, req, resp));
    }

    @Test
    public void spRedirectFlows() throws Exception
    {
        SpAgent sp = SpAgent.getInstance();
        sp.setTokenConfiguration(props("sp", "query"));
        sp.doLoginRequest("idp1", IDTokenConstants.AUTHN_METHOD_KERBEROS, true, "http://back", req, resp);
        IDToken t = received(IDTokenConstants.ACTION_LOGIN_REQ);
        assertEquals("idp1", t.getProviderID());
        assertEquals("http://back", t.getReturnURL());
        assertEquals(IDTokenConstants.AUTHN_METHOD_KERBEROS, t.getAuthnMethod());
        assertTrue(t.getForceAuthn());

        sp.doLogoutRequest("u", "http://back", req, resp);
        assertEquals("app-sp", received(IDTokenConstants.ACTION_LOGOUT_REQ).getProviderID());
        sp.doDefederate("u", "idp1", null, req, resp);
        assertEquals("idp1", received(IDTokenConstants.ACTION_DEFEDERATE_REQ).getProviderID());
        sp.doRNIRequest("u", "idp1", null, req, resp);
        assertEquals("u", received(IDTokenConstants.ACTION_RNI_REQ).getUserID());
        sp.doFederate("u", "idp1", "http://back", req, resp);
        assertEquals("idp1", received(IDTokenConstants.ACTION_FEDERATE_REQ).getProviderID());
        IDToken inform = sp.createLoginInform("u", "idp1", true);
        inform.setSessionID("s1");
        sp.doDone(inform, req, resp);
        t = received(IDTokenConstants.ACTION_DONE);
        assertEquals("u", t.getUserID());
        assertEquals("s1", t.getSessionID());
        assertRefused(() -> IdpAgent.getInstance().doSiteTransferRequest("u", "sp1", "http://t", req, resp));
    }

    @Test
    public void idpRedirectFlows() throws Exception
    {
        IdpAgent idp = IdpAgent.getInstance();
        idp.setTokenConfiguration(props("idp", "cookie"));
        // The IDP answers a login request it was handed and redirects to the SSO URL, carrying the
        // token in a cookie.
        idp.doDone(agent("sp", "cookie").createLoginRequest("idp1"), "u", req, resp);
        assertEquals("u", receivedCookie(IDTokenConstants.ACTION_DONE).getUserID());
        idp.doLoginInform("u", "http://back", req, resp);
        IDToken t = receivedCookie(IDTokenConstants.ACTION_LOGIN_INFORM);
        assertEquals("app-idp", t.getProviderID());
        assertEquals("http://back", t.getReturnURL());
        idp.doSiteTransferRequest("u", "sp1", "http://t", req, resp);
        t = receivedCookie(IDTokenConstants.ACTION_SITE_XFER_REQ);
        assertEquals("sp1", t.getProviderID());
        assertEquals("http://t", t.getTargetURL());

        // Reconfigured with the sp role, the IDP singleton is expected to refuse site transfer
        // requests.
        idp.setTokenConfiguration(props("sp", "cookie"));
        assertRefused(() -> idp.doSiteTransferRequest("u", "sp1", "http://t", req, resp));
    }

    private IDToken received(int action) throws Exception
    {
        String url = resp.getRedirectedUrl();
        // In query mode the redirect is the SSO URL with idt as its only parameter.
        assertTrue(url, url.startsWith(SSO + "?idt="));
        MockHttpServletRequest in = new MockHttpServletRequest();
        in.setParameter("idt", URLDecoder.decode(url.substring(url.indexOf("idt=") + 4), "UTF-8"));
        // A new response, so the next flow step cannot pick up this step's redirect or cookie.
        resp = new MockHttpServletResponse();
        IDToken token = agent("idp", "query").extractTokenFromQuery(in, new MockHttpServletResponse());
        assertEquals(action, token.getTokenAction());
        return token;
    }

    private IDToken receivedCookie(int action) throws Exception
    {
        // In cookie mode the redirect goes to the bare SSO URL and the token travels only in the
        // cookie.
        assertEquals(SSO, resp.getRedirectedUrl());
        MockHttpServletRequest in = new MockHttpServletRequest();
        in.setCookies(resp.getCookie("IDToken"));
        resp = new MockHttpServletResponse();
        IDToken token = agent("sp", "cookie").extractTokenFromCookie(in, new MockHttpServletResponse());
        assertEquals(action, token.getTokenAction());
        return token;
    }
}
