package com.intellij.code.provenance.dev.actions

import com.intellij.openapi.diagnostic.logger

/**
 * Logger keyed to the action class so its messages share that category.
 */
private val LOG = logger<ExportLineEditPaceAction>()
