package examples;

import java.net.URLDecoder;
import java.util.Properties;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.fenmedex.liberty.idtoken.IDToken;
import com.fenmedex.liberty.idtoken.IDTokenConfigurator;
import com.fenmedex.liberty.idtoken.IDTokenConstants;
import com.fenmedex.liberty.idtoken.idp.IdpAgent;
import com.fenmedex.liberty.idtoken.sp.SpAgent;

/**
 * The idtoken library's example: the application's agent, configured from the library's idtoken.conf,
 * sends a login request through a servlet request/response to the SSO side, which reads it, signs the
 * user (first argument, default alice) in and answers; the application reads the answer.
 */
public class IdTokenLogin
{
    public static void main(String[] args) throws Exception
    {
        String user = args.length > 0 ? args[0] : "alice";
        SpAgent app = SpAgent.getInstance();
        app.setTokenConfiguration();
        IDTokenConfigurator conf = app.getConfigurator();
        System.out.println("Application " + conf.getProviderID() + " configured from idtoken.conf (role "
            + conf.getServerRole() + ", transfer by " + (conf.getTransferMode() == IDTokenConfigurator.XFER_MODE_COOKIE ? "cookie" : "query") + ")");

        // the SSO side shares Password and Salt; its answers go to the application's login URL
        Properties ssoConf = new Properties();
        ssoConf.setProperty("ServerRole", "idp");
        ssoConf.setProperty("ProviderID", "http://localhost:8080/sso");
        ssoConf.setProperty("IdpLoginHandler", "idsso");
        ssoConf.setProperty("XferMode", "query");
        ssoConf.setProperty("SSOServiceURL", conf.getAppLoginServiceURL());
        ssoConf.setProperty("Password", conf.getPassword());
        ssoConf.setProperty("Salt", conf.getSalt());
        IdpAgent sso = IdpAgent.getInstance();
        sso.setTokenConfiguration(ssoConf);

        MockHttpServletResponse toSso = new MockHttpServletResponse();
        app.doLoginRequest("http://localhost:8080/sso", conf.getAppLoginServiceURL(), new MockHttpServletRequest(), toSso);
        MockHttpServletRequest atSso = follow(toSso);
        IDToken request = sso.extractTokenFromQuery(atSso, new MockHttpServletResponse());
        System.out.println("SSO side reads action " + request.getTokenAction() + " (login request) for provider "
            + request.getProviderID() + ", return URL " + request.getReturnURL());

        MockHttpServletResponse toApp = new MockHttpServletResponse();
        sso.doDone(request, user, IDTokenConstants.AUTHN_METHOD_PASSWORD, atSso, toApp);
        IDToken done = app.extractTokenFromQuery(follow(toApp), new MockHttpServletResponse());
        System.out.println("Application reads action " + done.getTokenAction() + " (done): user " + done.getUserID()
            + " signed in by " + done.getAuthnMethod());
    }

    /** The browser following a redirect: a request to its URL with the query's parameters. */
    private static MockHttpServletRequest follow(MockHttpServletResponse resp) throws Exception
    {
        String url = resp.getRedirectedUrl();
        System.out.println("  redirect to " + (url.length() > 90 ? url.substring(0, 90) + "..." : url));
        MockHttpServletRequest req = new MockHttpServletRequest("GET", url.substring(0, url.indexOf('?')));
        for (String pair : url.substring(url.indexOf('?') + 1).split("&"))
        {
            String[] kv = pair.split("=", 2);
            req.addParameter(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return req;
    }
}
