/*
 * Carries an account policy rule out as JSON: the id, a saved filter id that Jackson skips, and
 * the credentials under the "credentials" key. There is no setter for the list, so entries come in
 * only through addCredential.
 */
package com.branovia.management.policies.accounts.rules.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import java.util.ArrayList;
import java.util.List;

@Data @NoArgsConstructor
@Accessors(chain = true) @FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public class AccountPolicyRuleDto {
	Long id;
	
	@JsonIgnore
	Long savedFilterId;
	
	@JsonProperty("credentials")
	@Setter(AccessLevel.NONE)
	List<CredentialDto> credentialDto;
	
	public void addCredential(String type, String accountName) {
		// The list starts as null, so the getter returns null until the first credential is added.
		if (this.credentialDto == null)
			this.credentialDto = new ArrayList<>();
		this.credentialDto.add(new CredentialDto(type, accountName));
	}
	
	@Getter @AllArgsConstructor
	@FieldDefaults(level = AccessLevel.PRIVATE)
	public static class CredentialDto{
		String type;
		String accountName;
	}
}
