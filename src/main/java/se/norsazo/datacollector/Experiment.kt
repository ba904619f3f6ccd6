/*
 * Identifies a project, experiment and variant; any of them may be null.
 */
package se.norsazo.datacollector

data class Experiment(val projectId: String?, val experimentId: String?, val variantId: String?)
