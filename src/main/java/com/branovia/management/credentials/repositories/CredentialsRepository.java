/*
 * Spring Data JPA builds each query from its method name, so renaming a method changes the query
 * it runs. The OrderByAccountNameAsc variants return rows sorted by account name, ascending.
 */
package com.branovia.management.credentials.repositories;

import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CredentialsRepository extends JpaRepository<Credentials, Long> {

	public List<Credentials> findByScopeAndCreator(AccountScope scope, AppUser creator);

	/**
	 * Returns null when no row matches, which the name uniqueness checks rely on.
	 */
	public Credentials findByAccountNameAndScope(String accountName, AccountScope scope);
	
	public Credentials findByAccountNameAndScopeAndCreator(String accountName, AccountScope scope, AppUser creator);

	public List<Credentials> findByScopeAndCreatorOrderByAccountNameAsc(AccountScope scope, AppUser creator);

	public List<Credentials> findByScopeOrderByAccountNameAsc(AccountScope scope);

}
