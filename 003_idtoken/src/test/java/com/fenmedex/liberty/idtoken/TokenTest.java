/*
 * Checks token creation, serialization and validation on provider agents configured from
 * properties. props builds one shared configuration with optional key/value overrides, and agent
 * wraps it in a new SpAgentInternal. A token serialized by one agent is read back by another,
 * which works when both share Password and Salt. A differing key, an expired token or an undated
 * token must raise IDTokenException, the exception assertRefused expects. TransferTest imports
 * these helpers statically.
 */
package com.fenmedex.liberty.idtoken;

import static org.junit.Assert.*;

import com.fenmedex.liberty.idtoken.internal.AgentInternalFactory;
import com.fenmedex.liberty.idtoken.internal.IdpAgentInternal;
import com.fenmedex.liberty.idtoken.internal.SpAgentInternal;
import com.fenmedex.liberty.idtoken.util.CryptoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

public class TokenTest
{
    static final String SSO = "http://localhost:8080/sso/login";

    static Properties props(String role, String mode, String... more)
    {
        Properties p = new Properties();
        p.setProperty("SSOServiceURL", SSO);
        // The provider id is "app-" plus the role, which TransferTest checks as app-sp and
        // app-idp.
        p.setProperty("ProviderID", "app-" + role);
        p.setProperty("ServerRole", role);
        p.setProperty("IdpLoginHandler", "idsso");
        p.setProperty("XferMode", mode);
        p.setProperty("CookieName", "IDToken");
        p.setProperty("Password", "secret");
        // Agents must share this value and the password to read each other's tokens; tests
        // override either one to see a token refused.
        p.setProperty("Salt", "7VpR5MHrePw=");
        // more holds name, value pairs, so its length must be even; later pairs replace the
        // defaults above.
        for (int i = 0; i < more.length; i += 2)
            p.setProperty(more[i], more[i + 1]);
        return p;
    }

    static ProviderAgent agent(String role, String mode, String... more)
    {
        ProviderAgent a = new SpAgentInternal();
        a.setTokenConfiguration(props(role, mode, more));
        return a;
    }

    @Test
    public void configuresFromPropertiesFileAndClasspath() throws Exception
    {
        ProviderAgent fromClasspath = new SpAgentInternal();
        // The no-argument form loads /idtoken.conf from the classpath, which the test expects to
        // select query transfer.
        fromClasspath.setTokenConfiguration();
        Properties conf = new Properties();
        conf.load(getClass().getResourceAsStream("/idtoken.conf"));
        conf.setProperty("XferMode", "cookie");
        File file = File.createTempFile("idtoken", ".conf");
        file.deleteOnExit();
        // The same settings, with cookie mode, are stored to a temporary file so the path-based
        // form reads them back.
        try (FileOutputStream out = new FileOutputStream(file)) { conf.store(out, null); }
        ProviderAgent fromFile = new SpAgentInternal();
        fromFile.setTokenConfiguration(file.getPath());
        ProviderAgent fromProps = new SpAgentInternal();
        fromProps.setTokenConfiguration(conf);

        assertEquals(IDTokenConfigurator.XFER_MODE_URL_QUERY, fromClasspath.getTokenTransferMode());
        assertEquals(IDTokenConfigurator.XFER_MODE_COOKIE, fromFile.getTokenTransferMode());
        assertEquals(SSO, fromFile.getConfigurator().getSSOServiceURL());
        // all three share Password and Salt, so each reads the others' tokens
        String token = fromClasspath.createLogoutRequest("alice").serialize();
        assertEquals("alice", fromFile.extractToken(token).getUserID());
        assertEquals("alice", fromProps.extractToken(fromFile.createLogoutRequest("alice").serialize()).getUserID());
    }

    @Test
    public void everyKindOfTokenSurvivesSerialization() throws Exception
    {
        ProviderAgent sp = agent("sp", "query"), idp = agent("idp", "query");
        IDToken login = sp.createLoginRequest("idp1", IDTokenConstants.AUTHN_METHOD_PASSWORD);
        login.setSessionID("s1");
        login.setAttribute("cid", "c1");
        // Array order follows the action codes: tokens[i] must read back with action i, so
        // createToken(login) is action 0 and createRNIRequest is action 9.
        IDToken[] tokens = { sp.createToken(login), login, sp.createLoginInform("u", "p", true),
            sp.createLogoutRequest("u"), sp.createLogoutInform("u", false), sp.createFederateRequest("u", "p"),
            sp.createDefederateRequest("u", "p"), sp.createSiteTransferRequest("u", "p", "http://t"),
            sp.createSiteTransferInform("u", "p", "http://t"), sp.createRNIRequest("u", "p") };
        for (int action = 0; action < tokens.length; action++)
        {
            IDToken read = idp.extractToken(tokens[action].serialize());
            assertEquals(action, read.getTokenAction());
            assertEquals(tokens[action].getAttributes(), read.getAttributes());
        }
        IDToken copy = idp.extractToken(tokens[0].serialize());
        assertEquals("s1", copy.getSessionID());
        assertEquals("c1", copy.getAttribute("cid"));
        assertEquals(IDTokenConstants.AUTHN_METHOD_PASSWORD, copy.getAuthnMethod());
        assertEquals("idp1", login.getProviderID());
        // An unsupported method falls back to AUTHN_METHOD_UNSPECIFIED instead of failing.
        assertEquals(IDTokenConstants.AUTHN_METHOD_UNSPECIFIED, sp.createLoginRequest("idp1", "bogus").getAuthnMethod());
        // A null provider id is refused when the token is created.
        assertRefused(() -> sp.createLoginRequest(null));
    }

    @Test
    public void oldAndForeignTokensAreRefused() throws Exception
    {
        // TokenMaxAge is in seconds here: 3600 accepts a token dated 600000 ms (ten minutes) ago,
        // while a default agent refuses it, so its limit is shorter than ten minutes.
        ProviderAgent lenient = agent("sp", "query", "TokenMaxAge", "3600");
        IDToken old = lenient.createLogoutRequest("u");
        old.setTimestamp(new Date(System.currentTimeMillis() - 600000));
        String oldToken = old.serialize();
        assertEquals("u", lenient.extractToken(oldToken).getUserID());
        assertRefused(() -> agent("idp", "query").extractToken(oldToken));
        IDToken undated = lenient.createLogoutRequest("u");
        // Dropping the ts attribute removes the timestamp, and a token without one is refused even
        // with a generous max age.
        undated.getAttributes().remove("ts");
        assertRefused(() -> lenient.extractToken(undated.serialize()));
        String fresh = lenient.createLogoutRequest("u").serialize();
        assertRefused(() -> agent("idp", "query", "Password", "other").extractToken(fresh));
        assertRefused(() -> agent("idp", "query", "Salt", CryptoUtil.generateSalt()).extractToken(fresh));
    }

    @Test
    public void generatedSaltAndIdentifiersWork() throws Exception
    {
        String salt = CryptoUtil.generateSalt();
        // A generated salt is 8 raw bytes once Base64-decoded.
        assertEquals(8, CryptoUtil.decodeBase64(salt).length);
        ProviderAgent a = agent("sp", "query", "Salt", salt), b = agent("idp", "query", "Salt", salt);
        assertEquals("u", b.extractToken(a.createLogoutRequest("u").serialize()).getUserID());

        String id = NameIdGenerator.createIdentifier();
        // An identifier is the letter i followed by 27 letters, digits or underscores, 28
        // characters in all, and two calls differ.
        assertTrue(id, id.matches("i[A-Za-z0-9_]{27}"));
        assertNotEquals(id, NameIdGenerator.createIdentifier());
    }

    @Test
    public void factoryKeepsIdpAndSpAgents()
    {
        // The factory keeps agents in static state, so this test removes everything it adds and
        // ends with an empty map.
        IdpAgentInternal idp = AgentInternalFactory.setIdpAgentInternal(props("idp", "query"));
        assertSame(idp, AgentInternalFactory.getIdpAgentInternal());
        assertSame(idp, AgentInternalFactory.removeIdpAgentInternal());
        assertNull(AgentInternalFactory.getIdpAgentInternal());

        SpAgentInternal sp = AgentInternalFactory.addSpAgentInternal("sp1", props("sp", "query"));
        assertSame(sp, AgentInternalFactory.getSpAgentInternal("sp1"));
        assertNull(AgentInternalFactory.getSpAgentInternal("sp2"));
        assertSame(sp, AgentInternalFactory.updateSpAgentInternal("sp1", props("sp", "cookie")));
        assertEquals(IDTokenConfigurator.XFER_MODE_COOKIE, AgentInternalFactory.getSpAgentInternal("sp1").getTokenTransferMode());
        assertSame(sp, AgentInternalFactory.removeSpAgentInternal("sp1"));
        // Updating an id that is no longer registered returns null and adds nothing.
        assertNull(AgentInternalFactory.updateSpAgentInternal("sp1", props("sp", "query")));
        assertTrue(AgentInternalFactory.getSpAgentInternalMap().isEmpty());
    }

    /**
     * Lets the lambdas passed to assertRefused throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    static void assertRefused(Call call) throws Exception
    {
        try
        {
            call.run();
            // fail throws AssertionError, not IDTokenException, so it is not caught below and the
            // test fails.
            fail("not refused");
        }
        catch (IDTokenException expected)
        {
        }
    }
}
