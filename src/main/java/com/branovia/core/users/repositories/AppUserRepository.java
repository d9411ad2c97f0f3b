package com.branovia.core.users.repositories;

import com.branovia.model.AppUser;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.UserStatus;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AppUserRepository extends JpaRepository<AppUser, Long> {
	/**
	 * Only local users match, since LDAP-backed users are excluded; deleted users can be skipped
	 * by passing that status.
	 */
	AppUser findByEmailIgnoreCaseAndStatusNotAndLdapUserIsNull(String email, UserStatus status);
	
	/**
	 * Search the user by user name, for users which are not in the given status, case insensitive.
	 * @param userName
	 * @param status
	 */
	AppUser findByUsernameIgnoreCaseAndStatusNot(String userName, UserStatus status);
	
	/**
	 * Find user by username regardless of the status
	 * @param userName
	 */
	AppUser findByUsernameIgnoreCase(String userName);
	
	AppUser findByLdapUserAndStatusNot(LdapUser ldapUser, UserStatus status);
	
	List<AppUser> findAllByLdapAuthTrueAndStatus(UserStatus status);

	/**
	 * The path through ldapUser is an inner join, so users with no LDAP user never match.
	 */
	@Query("select a from AppUser a where a.ldapUser.ldapServer = ?1")
	List<AppUser> findByLdapServer(LdapServer ldapServer);
	
	/**
	 * The pattern is used as given, so callers lowercase it and add wildcards, e.g. "%ann%". Only
	 * username, first name and last name are matched.
	 */
	@Query("select u from AppUser u where LOWER(u.username) like ?1 or LOWER(u.firstName) like ?1 or LOWER(u.lastName) like ?1")
	Page<AppUser> findByUsernameOrNameOrEmailContainingLowercase(String namePattern, Pageable pageParam);
	
	/**
	 * Find users in status sorted by users id
	 * @param status
	 * @return
	 */
	@Query(value = "select a from AppUser a where a.status in ?1 order by a.id asc")
	List<AppUser> findByStatusIn(UserStatus... status);

	List<AppUser> findByToolsContaining(String connectorName);
	
	/**
	 * Find the first user with the given admin flag, ordered by id, excluding users in a certain status, ex: deleted,
	 * and the user with the given user name
	 * @param admin
	 * @param status
	 * @param systemUserName
	 * @return
	 */
	public AppUser findFirstByIsAdminAndStatusNotAndUsernameNotOrderByIdAsc(boolean admin, UserStatus status,String systemUserName);

	/**
	 * Native SQL: each row holds id, firstname, lastname and username, in that order.
	 */
	@Query(value = "SELECT u.id, u.firstname, u.lastname, u.username from appuser u where status <> 'DELETED'",nativeQuery = true)
	List<Object[]> getUserDetailsByNotDeleted();
	
	List<AppUser> findByGroups_IdAndStatusNot(long groupId, UserStatus status);
	
	/**
	 * filterGroup limits users to the given group, while the separate fetch join loads all their
	 * Azure groups. Distinct removes the duplicate users the fetch join produces.
	 */
	@Query("select distinct u from AppUser u join u.azureGroups filterGroup left join fetch u.azureGroups allGroups where filterGroup.id = :groupId and u.type = :type and u.status <> :statusNot")
	List<AppUser> findByAzureGroups_IdAndTypeAndStatusNot(@Param("groupId") Long groupId, @Param("type") AppUserType type, @Param("statusNot") UserStatus statusNot);

	/**
	 * Updates the last login date for the specified user.
	 * 
	 * @param appUserId id of the user
	 * @param date      date of the last login
	 */
	@Modifying
	@Query("update AppUser a set a.lastLogin = :date where a.id = :id")
	void updateLastLogin(@Param("id") Long appUserId, @Param("date") Date date);
}
