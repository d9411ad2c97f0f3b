# Built-in script: prints, as JSON, the updates this WSUS server holds, with their classification,
# knowledge base articles, products and the updates that supersede them.
# Exit codes: 0 printed, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    $supersede = [Microsoft.UpdateServices.Administration.UpdateRelationship]::UpdatesThatSupersedeThisUpdate
    $updates = @($wsus.GetUpdates() | ForEach-Object {
        @{ updateId = "$($_.Id.UpdateId)"; revisionNumber = $_.Id.RevisionNumber; title = $_.Title; description = $_.Description;
           classification = $_.UpdateClassificationTitle; kbArticles = @($_.KnowledgebaseArticles); products = @($_.ProductTitles);
           productFamilies = @($_.ProductFamilyTitles); dependsOn = @();
           supersededBy = @($_.GetRelatedUpdates($supersede) | ForEach-Object { "$($_.Id.UpdateId)" }) } })
    ConvertTo-Json -InputObject $updates -Depth 4 -Compress
    exit 0
} catch {
    Write-Error $_
    exit 1
}
