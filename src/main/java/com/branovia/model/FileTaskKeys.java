/*
 * Defines serializable keys with final fields that identify file-related tasks per endpoint; each
 * key supplies its own equals, hashCode and toString so it can serve as a map or set key. Every
 * key reports an endpoint server id, a subfolder placeholder and, where one applies, an agent.
 * Endpoint keys sit at the root: a server key holds the id, while an agent key wraps a server key
 * plus an agent. File and fetch keys wrap an endpoint key and delegate those three values to it,
 * adding a path or a task item id.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key set for file related tasks
 */
public interface FileTaskKeys {
				
		/**
		 * Placeholder tokens returned as subfolder paths: agent endpoint keys give the vAgent root
		 * token, server keys give the vLink log token.
		 */
		final public static String SUB_FOLDER_VAGENT_ROOT = "$(VAGENT_FS_ROOT)";
		final public static String SUB_FOLDER_VLINK_LOG = "$(VLINK_LOG_DIR)";

		/**
		 * Nested in an interface, this and the other member classes are implicitly public and
		 * static; redeclaring equals, hashCode and toString as abstract forces each concrete key
		 * to define them instead of inheriting Object's identity versions.
		 */
		static abstract class BaseKey implements Serializable {
			@Override
			public abstract int hashCode();

			@Override
			public abstract boolean equals(Object obj);
			
			@Override
			public abstract String toString();
			
			public abstract long getEndpointServerId();
			public abstract String getSubfolderPath();
			public abstract Agent getAgentIfExists();// a vagent key would have it
		}
		
		/**
		 * Common parent of the server and agent keys, so file and fetch keys can wrap either kind.
		 */
		public static abstract class EndpointTaskKey extends BaseKey {}
		
		public static final class ServerEndpointTaskKey extends EndpointTaskKey {
			
			private final long endpointServerId;
			
			public ServerEndpointTaskKey(long endpointServerId) {
				super();
				this.endpointServerId = endpointServerId;
			}

			@Override
			public String getSubfolderPath() {
				return SUB_FOLDER_VLINK_LOG;
			}

			@Override
			public long getEndpointServerId() {
				return endpointServerId;
			}
			
			@Override
			public Agent getAgentIfExists() {
				return null;// server doesn't have agent
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				// Folds the 64-bit id into the int hash by XORing its high and low halves; for id
				// 5 this gives 31*1 + 5 = 36.
				result = prime * result + (int) (endpointServerId ^ (endpointServerId >>> 32));
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				// Exact class match, so only another server key with the same id is equal.
				if (getClass() != obj.getClass())
					return false;
				ServerEndpointTaskKey other = (ServerEndpointTaskKey) obj;
				if (endpointServerId != other.endpointServerId)
					return false;
				return true;
			}

			@Override
			public String toString() {
				return "ServerEndpointTaskKey [endpointServerId=" + endpointServerId + "]";
			}
			
		}
		
		static final class AgentEndpointTaskKey extends EndpointTaskKey {
			
			private final ServerEndpointTaskKey serverEndpoint;
			private final Agent agent;
			
			public AgentEndpointTaskKey(ServerEndpointTaskKey serverEndpoint, Agent agent) {
				super();
				this.serverEndpoint = serverEndpoint;
				this.agent = agent;
			}

			@Override
			public String getSubfolderPath() {
				return SUB_FOLDER_VAGENT_ROOT;
			}

			@Override
			public long getEndpointServerId() {
				// Delegates to the wrapped server key, so that key must be non-null here, even
				// though equals and hashCode accept null.
				return this.serverEndpoint.getEndpointServerId();
			}
			
			@Override
			public Agent getAgentIfExists() {
				return this.agent;
			}
			
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				// Null parts count as 0, so a key with a null agent and a null server key hashes
				// to 31*(31*1+0)+0 = 961.
				result = prime * result + ((agent == null) ? 0 : agent.hashCode());
				result = prime * result + ((serverEndpoint == null) ? 0 : serverEndpoint.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				AgentEndpointTaskKey other = (AgentEndpointTaskKey) obj;
				// Equal only when both the agent and the server key are equal, with null matching
				// null.
				if (agent == null) {
					if (other.agent != null)
						return false;
				} else {
					if(!agent.equals(other.agent)) {
						return false;
					}
				}
				if (serverEndpoint == null) {
					return !(other.serverEndpoint != null);
				} else {
					return serverEndpoint.equals(other.serverEndpoint);
				}
			}

			@Override
			public String toString() {
				return "AgentEndpointTaskKey [getEndpointServerId()=" + getEndpointServerId() + ", getAgentIfExists()="
						+ getAgentIfExists() + "]";
			}

		}
		
		static final class FileTaskKey extends BaseKey {
			
			private final EndpointTaskKey endpoint;
			/**
			 * The path is the only value this key adds, so it tells apart file tasks on the same
			 * endpoint.
			 */
			private final String path;
			
			public FileTaskKey(EndpointTaskKey endpoint, String path) {
				super();
				this.endpoint = endpoint;
				this.path = path;
			}

			public String getPath() {
				return this.path;
			}
			
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((endpoint == null) ? 0 : endpoint.hashCode());
				result = prime * result + ((path == null) ? 0 : path.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				FileTaskKey other = (FileTaskKey) obj;
				// Two file keys match when both the endpoint key and the path match, with null
				// matching null; a server endpoint key never equals an agent endpoint key, because
				// those compare by exact class.
				if (endpoint == null) {
					if (other.endpoint != null)
						return false;
				} else {
					if(!endpoint.equals(other.endpoint)) {
						return false;
					}
				}
				if (path == null) {
					return !(other.path != null);
				} else if(!path.equals(other.path)) {
					return false;
				}
				
				return true;
			}
			
			@Override
			public String toString() {
				return "FileTaskKey [endpoint=" + endpoint + ", path=" + path + "]";
			}

			@Override
			public long getEndpointServerId() {
				// These three getters pass straight through to the endpoint key, so they require a
				// non-null endpoint.
				return this.endpoint.getEndpointServerId();
			}

			@Override
			public String getSubfolderPath() {
				return this.endpoint.getSubfolderPath();
			}

			@Override
			public Agent getAgentIfExists() {
				return this.endpoint.getAgentIfExists();
			}

			public EndpointTaskKey getEndpointTaskKey() {
				return this.endpoint;
			}
			
		}
		 
		/**
		 * Base for fetch keys: equality and hash come from the exact class and the endpoint key
		 * alone, and the server id, subfolder and agent come from that endpoint.
		 */
		static class FetchFileKey extends BaseKey {
			
			private final EndpointTaskKey endpoint;

			public FetchFileKey(EndpointTaskKey endpoint) {
				super();
				this.endpoint = endpoint;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				// The getClass comparison keeps subclasses apart: a ConnectorDataKey and an
				// EndpointDataKey on the same endpoint are unequal, though their hashes match.
				if (o == null || getClass() != o.getClass()) return false;
				FetchFileKey that = (FetchFileKey) o;
				return Objects.equals(endpoint, that.endpoint);
			}

			@Override
			public int hashCode() {
				return endpoint != null ? endpoint.hashCode() : 0;
			}

			@Override
			public String toString() {
				// Prints only the text after the last dot of the class description. "class
				// com.branovia.model.FileTaskKeys$ConnectorDataKey" becomes
				// "FileTaskKeys$ConnectorDataKey".
				String[] nameSplit = getClass().toString().split("\\.");
				return nameSplit[nameSplit.length -1] + "{endpoint=" + endpoint + "}";
			}

			@Override
			public long getEndpointServerId() {
				return this.endpoint.getEndpointServerId();
			}

			@Override
			public String getSubfolderPath() {
				return this.endpoint.getSubfolderPath();
			}

			@Override
			public Agent getAgentIfExists() {
				return this.endpoint.getAgentIfExists();
			}
			
		}
		 
		static final class ConnectorDataKey extends FetchFileKey {

			public ConnectorDataKey(EndpointTaskKey endpoint) {
				super(endpoint);
			}

		}
		 
		static final class FetchScriptOutputKey extends FetchFileKey {

		     private final Long agentTaskItemId;

		     public FetchScriptOutputKey(EndpointTaskKey endpoint, Long agentTaskItemId) {
		         super(endpoint);
		         this.agentTaskItemId = agentTaskItemId;
		     }
 
		    public Long getAgentTaskItemId() {
			    return agentTaskItemId;
		    }
		}
		
		/**
		 * Returns its own agent from getAgentIfExists instead of the endpoint key's agent, while
		 * the server id and subfolder still come from the endpoint key.
		 */
		static class VAgentGetFileKey extends FetchFileKey {
			
			private final Agent agent;

			public VAgentGetFileKey(EndpointTaskKey endpoint, Agent agent) {
				super(endpoint);
				this.agent = agent;
			}

			@Override
			public Agent getAgentIfExists() {
				return this.agent;
			}
			
		}
		 
		/**
		 * The config and package keys add no fields; their distinct classes alone make them
		 * unequal to each other and to their parent.
		 */
		static final class VAgentConfigKey extends VAgentGetFileKey {

			public VAgentConfigKey(EndpointTaskKey endpoint, Agent agent) {
				super(endpoint, agent);
			}

		}
		 
		static final class VAgentPackageKey extends VAgentGetFileKey {

			public VAgentPackageKey(EndpointTaskKey endpoint, Agent agent) {
				super(endpoint, agent);
			}
			
		}
		 
		static final class EndpointDataKey extends FetchFileKey {

			public EndpointDataKey(EndpointTaskKey endpoint) {
				super(endpoint);
			}

		}

}
