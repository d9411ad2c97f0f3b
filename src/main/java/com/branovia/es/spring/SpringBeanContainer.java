/*
 * Gives code outside Spring static access to beans in the application context. Spring hands the
 * context over through setApplicationContext. Each typed getter delegates to getBean, by type or
 * by bean name. Every lookup first blocks, polling once per second, until a context has been set.
 * That lets callers ask for beans before startup finishes, at the cost of waiting.
 */
package com.branovia.es.spring;

import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.NewUserService;
import com.branovia.es.AgentTaskItemProgressCallback;
import com.branovia.es.FilesTaskProgressCallback;
import com.branovia.es.connector.DriverFactory;
import com.branovia.es.connector.MachineConsumer;
import com.branovia.es.connector.channel.PackageCreator;
import com.branovia.es.data.VLinkCommandUtil;
import com.branovia.es.vlink.VLinkCommandLineUtils;
import com.branovia.es.vlink.VlinkInstallerUtil;
import com.branovia.es.vlink.commands.VLinkCommandFactoryHelper;
import com.branovia.event.AsyncContext;
import com.branovia.management.mailmanager.services.BranoviaMailService;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.utils.CommandLineUtils;
import com.branovia.worker.alertnotification.ConnectorDataPackageServiceImpl;
import com.branovia.worker.drivers.vsphere.client.impl.VmwareVirtualMachineUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to Spring beans of the application context.
 * Waits until the application context has been set before looking up a bean.
 */
public class SpringBeanContainer implements ApplicationContextAware{
	
	private static final Logger logger = LoggerFactory.getLogger(SpringBeanContainer.class);
	
	private static SpringBeanContainer instance = new SpringBeanContainer();
	
	/**
	 * Volatile so that threads polling in waitUntilApplicationContextIsLoaded see the context once
	 * another thread sets it.
	 */
	private volatile ApplicationContext applicationContext;
	
	public static void setInstanceForTestsOnly(SpringBeanContainer instance) {
		// Replaces the object that getInstance returns for every caller in the process.
		SpringBeanContainer.instance = instance;
	}
	
	public static SpringBeanContainer getInstance() {
		return SpringBeanContainer.instance;
	}
	
	public PackageCreator getPackageCreator() {
		// A name-based lookup fails in Spring if the bean with that name is not assignable to the
		// class.
		return getBean("packageCreator", PackageCreator.class);
	}
	
	public MachineConsumer getConsumer() {
		return getBean(MachineConsumer.class);
	}
	
	public VLinkCommandFactoryHelper getVLinkCommandFactoryHelper() {
		return getBean(VLinkCommandFactoryHelper.class);
	}
	
	public VLinkCommandUtil getVLinkCommandUtil() {
		return getBean(VLinkCommandUtil.class);
	}
	
	public AgentTaskItemProgressCallback getAgentTaskItemProgressCallback() {
		return getBean(AgentTaskItemProgressCallback.class);
	}
	
	public DriverFactory getDriverFactory() {
		return getBean("driverFactory", DriverFactory.class);
	}
	
	public OsPropertiesNormalizer getOsPropertiesNormalizer() {
		// Looked up under this bean name rather than by type alone.
		return getBean("connectorOsPropertiesNormalizer", OsPropertiesNormalizer.class);
	}

	public CommandLineUtils getCommandLineUtils() {
		return getBean(CommandLineUtils.class);
	}
	
	public VLinkCommandLineUtils getVLinkCommandLineUtils() {
		return getBean(VLinkCommandLineUtils.class);
	}
	
	public VlinkInstallerUtil getVlinkInstallerUtil() {
		return getBean(VlinkInstallerUtil.class);
	}
	
	public BranoviaAgentFeatureSupportUtil getBranoviaAgentFeatureSupportUtil() {
		return getBean(BranoviaAgentFeatureSupportUtil.class);
	}
	
	public EndpointServerService getEndpointServerService() {
		return getBean(EndpointServerService.class);
	}

	public UserLoginTemplate getUserLoginTemplate() {
		return getBean(UserLoginTemplate.class);
	}

	public AsyncContext getAsyncContext() {
		return getBean(AsyncContext.class);
	}

	public NewUserService getUserService() {
		return getBean(NewUserService.class);
	}

	public VmwareVirtualMachineUtil getVirtualMachineHelper() {
		return getBean(VmwareVirtualMachineUtil.class);
	}

	public LogService getLogService() {
		return getBean(LogService.class);
	}
	
	public ConnectorDataPackageServiceImpl getConnectorDataPackageService() {
		return getBean(ConnectorDataPackageServiceImpl.class);
	}
	
	public BranoviaMailService getBranoviaMailService() {
		return getBean(BranoviaMailService.class);
	}
	
	/**
	 * Spring throws here if no bean, or more than one bean, matches the class.
	 */
	public <T> T getBean(Class<T> beanClass) {
		waitUntilApplicationContextIsLoaded();
		return applicationContext.getBean(beanClass);
	}

	private <T> T getBean(String name, Class<T> beanClass) {
		waitUntilApplicationContextIsLoaded();
		return applicationContext.getBean(name, beanClass);
	}

	/**
	 * There is no timeout: if no context is ever set, every bean lookup blocks forever.
	 */
	private void waitUntilApplicationContextIsLoaded() {
		long timeToWait = 1000L;
		while(applicationContext == null) {
			try {
				logger.debug("Waiting {} ms for application context to run", timeToWait);
				// Because of this sleep, a caller may go on waiting up to about a second after the
				// context arrives.
				Thread.sleep(timeToWait);
			} catch (InterruptedException e) {
				//keep waiting for App-Context
			}
		}
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		// Setting null here would make later lookups wait again.
		this.applicationContext = applicationContext;
	}

	public FilesTaskProgressCallback getFilesTaskProgressCallback() {
		return getBean(FilesTaskProgressCallback.class);
	}
}
