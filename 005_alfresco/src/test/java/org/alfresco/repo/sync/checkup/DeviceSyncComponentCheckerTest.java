/*
 * Unit-tests that the checker closes the application context when the license mode is UNKNOWN and
 * leaves it open when it is ENTERPRISE. Mockito injects the mocks into the checker. Before each
 * test, the refresh event is wired to return the mocked context and the descriptor service to
 * return the mocked license descriptor. Each test then sets only the license mode and fires the
 * event.
 */
package org.alfresco.repo.sync.checkup;

import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.alfresco.service.cmr.admin.RepoUsage.LicenseMode;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.junit.Before;
import org.junit.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

public class DeviceSyncComponentCheckerTest
{
    @Mock
    private DescriptorService mockedDescriptorService;

    @Mock
    private ContextRefreshedEvent mockedContextRefreshedEvent;

    @Mock
    private ConfigurableApplicationContext mockedApplicationContext;

    @Mock
    private LicenseDescriptor mockedLicenseDescriptor;

    @InjectMocks
    private DeviceSyncComponentChecker deviceSyncComponentChecker;

    
    @Before
    public void before()
    {
        MockitoAnnotations.initMocks(this);
        when(mockedContextRefreshedEvent.getApplicationContext()).thenReturn(mockedApplicationContext);
        when(deviceSyncComponentChecker.getDescriptorService()).thenReturn(mockedDescriptorService);
        when(mockedDescriptorService.getLicenseDescriptor()).thenReturn(mockedLicenseDescriptor);
    }
    
    @Test
    public void syncServiceOnCommunity()
    {
        // UNKNOWN is the mode this test treats as a community install, where the context is
        // expected to close.
        when(mockedLicenseDescriptor.getLicenseMode()).thenReturn(LicenseMode.UNKNOWN);

        deviceSyncComponentChecker.onApplicationEvent(mockedContextRefreshedEvent);
        
        verify(mockedApplicationContext).close();
    }
    
    @Test
    public void syncServiceOnEnterprise()
    {
        when(mockedLicenseDescriptor.getLicenseMode()).thenReturn(LicenseMode.ENTERPRISE);

        deviceSyncComponentChecker.onApplicationEvent(mockedContextRefreshedEvent);
        
        // never() fails the test if close was called even once.
        verify(mockedApplicationContext, never()).close();
    }
}
