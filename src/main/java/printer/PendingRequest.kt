package printer

import aidl.IWoyouService

// A request waiting for the printer service; MainActivity tells requests apart by these references.
class PendingRequest(
    val onReady: (IWoyouService) -> Unit,
    val onError: (String) -> Unit
)
