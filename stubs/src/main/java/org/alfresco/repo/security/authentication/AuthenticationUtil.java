// Stand-in for the host's AuthenticationUtil: the current thread's authenticated user and run-as user.
package org.alfresco.repo.security.authentication;

public abstract class AuthenticationUtil
{
    public interface RunAsWork<Result>
    {
        Result doWork() throws Exception;
    }

    private static final String SYSTEM_USER_NAME = "System";
    private static final String ADMIN_USER_NAME = "admin";
    private static final ThreadLocal<String> FULLY_AUTHENTICATED = new ThreadLocal<>();
    private static final ThreadLocal<String> RUN_AS = new ThreadLocal<>();

    public static String getSystemUserName() { return SYSTEM_USER_NAME; }

    public static String getAdminUserName() { return ADMIN_USER_NAME; }

    public static String getFullyAuthenticatedUser() { return FULLY_AUTHENTICATED.get(); }

    /** The user the current work runs as: the run-as user, else the fully authenticated user. */
    public static String getRunAsUser()
    {
        return RUN_AS.get() != null ? RUN_AS.get() : FULLY_AUTHENTICATED.get();
    }

    /** Authenticates the thread as the user, ending any run-as. */
    public static void setFullyAuthenticatedUser(String userName)
    {
        FULLY_AUTHENTICATED.set(userName);
        RUN_AS.remove();
    }

    /** Runs the work as the user; a thread with no authenticated user is authenticated as it meanwhile. */
    public static <R> R runAs(RunAsWork<R> work, String userName)
    {
        String fully = FULLY_AUTHENTICATED.get();
        String runAs = RUN_AS.get();
        if (fully == null)
        {
            FULLY_AUTHENTICATED.set(userName);
        }
        RUN_AS.set(userName);
        try
        {
            return work.doWork();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error during run as " + userName + ": " + e.getMessage(), e);
        }
        finally
        {
            FULLY_AUTHENTICATED.set(fully);
            RUN_AS.set(runAs);
        }
    }

    public static <R> R runAsSystem(RunAsWork<R> work) { return runAs(work, SYSTEM_USER_NAME); }
}
