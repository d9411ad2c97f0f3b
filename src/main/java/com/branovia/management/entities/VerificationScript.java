package com.branovia.management.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "VERIFICATION_SCRIPT")
@SequenceGenerator(name="VERIFICATION_SCRIPT_SEQ", allocationSize=500)
public class VerificationScript extends BaseEntity implements RestIdentifiable{

	private static final long serialVersionUID = -5709404297331091067L;
			
	@Id
    @GeneratedValue(generator = "VERIFICATION_SCRIPT_SEQ", strategy = GenerationType.SEQUENCE)	
	private Long id;
	
	@Column(name ="NAME")
	private String scriptName;
	
	@Column(name ="ENVIRONMENT_VARS")
	private String envVars;
	
	@Column(name ="COMMAND_ARG")
	private String commandArg;

	@Lob
	@Column(name="CONTENT")
	private String content;
	
	@Column(name = "EXIT_CODE")
	private long exitCode;
	
	@Lob
	@Column(name = "OUTPUT_MESSAGE")
	@Type(type="org.hibernate.type.TextType")
	private String outputMessage;

	@Override
	public String toRestIdentifier() {
		 return ""+getId();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}
	
	public String getCommandArg() {
		return commandArg;
	}

	public void setCommandArg(String commandArgs) {
		commandArg = commandArgs;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public long getExitCode() {
		return exitCode;
	}


	public void setExitCode(long exitCode) {
		this.exitCode = exitCode;
	}

	public String getOutputMessage() {
		return outputMessage;
	}

	public void setOutputMessage(String outputMessage) {
		if(outputMessage != null) {
			this.outputMessage = outputMessage.replace('\u0000', ' ');
		} else {
			this.outputMessage = null;
		}
	}

	public String getEnvVars() {
		return envVars;
	}
	
	public Map<String, String> getEnvVarsMap() {
		Map<String, String> envVarsMap = new HashMap<>();
		if("".equals(envVars) || envVars  == null) {
			return envVarsMap;
		}
		String[] varsToVals = envVars.split(";");
		for(String s : varsToVals){
			String[] parts = s.split("=", 2);
			envVarsMap.put(parts[0] != null ? parts[0]: "", parts.length > 1 && parts[1] != null ? parts[1]: "" );
		}
		return envVarsMap;
	}

	public void setEnvVars(String envVars) {
		this.envVars = envVars;
	}
	
	public void setEnvVars(Map<String, String> envVars) {
		this.envVars = envVarsToString(envVars);
	}

	private String  envVarsToString(Map<String, String> envVars) {
		if(envVars == null) {
			return "";
		}
		StringBuilder envVarsString = new StringBuilder();
		for (Map.Entry<String,String> entry : envVars.entrySet()) {
			String varName = entry.getKey();
			envVarsString
				.append(varName)
				.append("=")
				.append(entry.getValue())
				.append(";");
		}
		return envVarsString.toString();
	}
}
