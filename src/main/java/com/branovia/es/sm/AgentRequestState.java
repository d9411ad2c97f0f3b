/*
 * Base for requests aimed at an agent. Before processing it checks that vlink is installed, lets
 * the composite install-and-status helper take over, and requires the agent's package unless
 * installing one is allowed. preprocessCommand validates and then builds the commands.
 * postprocessCommand marks the request processed, which makes isCommandAvailable return false
 * until the flag is reset.
 */
package com.branovia.es.sm;

import com.branovia.es.data.Agent;
import com.branovia.es.data.CommandResult;
import com.branovia.es.exceptions.CommandFailedException;
import com.branovia.packaging.Packaging;

public abstract class AgentRequestState extends RequestStateBase {
    private static final long serialVersionUID = 1400067169452403442L;

    /**
     * Built with this request as its owner; when its checkPreconditionToExecute returns true,
     * validation ends early.
     */
    protected CompositeStateInstallAndStatus addAutoStatusRequest = new CompositeStateInstallAndStatus(this);

    private boolean isProcessed = false;

    private boolean willInstallAnAgentIfNotExist = false;
    

    @Override
    public Agent getAgent() {
        return this.getSourceRequest().getAgent();
    }
    
    
    @Override
    public void onCommandDeliverySuccess(CommandResult cmdResult) {
        asyncCommandRegularHandle(cmdResult);
    }
    

    /**
     * Each check that returns true stops validation without an error. When the agent's package
     * info is missing, a CommandFailedException with code no_agent_on_vm is thrown unless
     * willInstallAnAgentIfNotExist is set; when it is present, it is stored on the source request.
     * A request without an agent skips the package check.
     */
    @Override
    protected void validatePreconditionToExecute() throws CommandFailedException {
        if (failOnVlinkNotInstalled()){
            return;
        }
        if (addAutoStatusRequest.checkPreconditionToExecute()){
            return;
        }
        Agent agent = getAgent();
        if (agent !=null){
            Packaging.PackageMeta packageMeta = this.getBaseServer().getAgentPackageInfo(this.getBaseServer().getAgent(agent));
            if (packageMeta==null){
                if (!willInstallAnAgentIfNotExist()) {
                    logger.info("This operation requeires an agent, which is not installed");
                    throw new CommandFailedException("no_agent_on_vm","This operation requeires an agent, which is not installed.");
                }
            } else {
                this.getSourceRequest().setPackageMeta(packageMeta);

            }
        }

    }
    
    

    private boolean willInstallAnAgentIfNotExist() {
        return isWillInstallAnAgentIfNotExist() ;
    }
    
    
    @Override
    public void preprocessCommand(){
        validatePreconditionToExecute();
        makeProcessCommand();
    }
    
    @Override
    protected void postprocessCommand(){
        logNewVlinkCommands();
        setProcessed(true);
    }
    
    /**
     * Available only while the request is neither finished nor processed; the two log branches
     * differ only in the message, not in the result.
     */
    @Override
    boolean isCommandAvailable() {
        if (isFinishedAction()){
            logger.debug("{} - command finished so it is not available", getActionNameAndParent());
            return false;
        }
        if (isProcessed()){
            logger.debug(getActionNameAndParent()+" - command not available - it has done last process", getActionNameAndParent());
        }
            else {
            logger.trace(getActionNameAndParent()+" - command  available - it didn't finish to process", getActionNameAndParent());
        }
        return ! isProcessed();
    }
    
    protected boolean isProcessed() {
        return isProcessed;
    }


    protected void setProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }


    protected boolean isWillInstallAnAgentIfNotExist() {
        return willInstallAnAgentIfNotExist;
    }


    protected void setWillInstallAnAgentIfNotExist(boolean isRequiredAgentInstalled) {
        this.willInstallAnAgentIfNotExist = isRequiredAgentInstalled;
    }
    
    
}
