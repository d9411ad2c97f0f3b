package com.branovia.es.vlink;

import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.AgentConstants;
import com.branovia.core.agents.services.VaiService;
import com.branovia.model.AgentPackage;
import com.branovia.properties.BranoviaProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The root CA certificates a connector is given to trust the server: the files of the
 * certificates folder ("certificates.path") for connectors that take several, or the one
 * third-party certificate ("third-party-certificate.path") for those that take a single one.
 */
@Component
public class CertificateUtil {

	@Autowired
	private VaiService vaiService;
	@Autowired
	private BranoviaProperties branoviaProperties;

	/**
	 * [0]: the package's connector takes a root CA certificate; [1]: it takes several.
	 */
	public boolean[] supportsCertificateAndMultiple(AgentPackage branoviaPackage) {
		List<Vai> vais = vaiService.readByToolNameAndToolVersion(branoviaPackage.getAgent().getName(),
				branoviaPackage.getAgent().getVersion());
		boolean certificate = vais.stream().anyMatch(vai -> vai.getCapabilities().contains(AgentConstants.SUPPORT_CERTIFICATE));
		boolean multiple = vais.stream().anyMatch(vai -> vai.getCapabilities().contains(AgentConstants.SUPPORT_MULTIPLE_CERTIFICATES));
		return new boolean[] { certificate, multiple };
	}

	public List<File> getCertificateFiles() {
		String path = branoviaProperties.getCertificatesPath();
		File[] files = StringUtils.isBlank(path) ? null : new File(path).listFiles(File::isFile);
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	public List<String> getCertificateNames() {
		return getCertificateFiles().stream().map(File::getName).collect(Collectors.toList());
	}

	/**
	 * The third-party certificate, or null when none is set or its file is missing.
	 */
	public File getDefaultCertificateFile() {
		String path = branoviaProperties.getThirdPartyCertificatePath();
		if (StringUtils.isBlank(path)) {
			return null;
		}
		File file = new File(path);
		return file.isFile() ? file : null;
	}

	public String getDefaultCertificateName() {
		File file = getDefaultCertificateFile();
		return file == null ? null : file.getName();
	}

	public boolean isVerifyHost() {
		return branoviaProperties.shouldCertificateHostVerify();
	}
}
