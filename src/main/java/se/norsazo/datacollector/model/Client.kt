/*
 * Builds client models for the data layer from a device, session counters, experiments and a user
 * id. Every builder path takes the id from Preferences.getClientId, so the stored client id is
 * used even when an incoming model carries another one. The two update methods copy an existing
 * model field by field and replace one part of it.
 */
package se.norsazo.datacollector.model

import se.norsazo.datacollector.Experiment

class Client(val preferences: Preferences) {
    /**
     * The defaults describe a first session: zero session count, zero time since the last session,
     * no experiments and an empty user id.
     */
    fun getModel(
        device: se.norsazo.data.model.Device,
        sessionCount: Int = 0,
        timeSinceLastSession: Long = 0,
        experiments: List<Experiment>? = null,
        userId: String = ""
    ): se.norsazo.data.model.Client {
        val builder = se.norsazo.data.model.Client.Builder()
            .device(device)
            .id(preferences.getClientId())
            .sessionCount(sessionCount)
            .userId(userId)
            .minutesSinceLastSession(timeSinceLastSession)

        // With null experiments the builder's experiments are left unset, while an empty list sets
        // an empty one.
        addExperiments(experiments, builder)

        return builder.build()
    }

    /**
     * Device, counters and user id come from the given model, but experiments come only from the
     * argument, so passing null leaves the new model without the old ones.
     */
    fun updateExperiments(client: se.norsazo.data.model.Client, experiments: List<Experiment>? = null): se.norsazo.data.model.Client {
        val builder = se.norsazo.data.model.Client.Builder()
            .id(preferences.getClientId())
            .device(client.device)
            .sessionCount(client.sessionCount)
            .userId(client.userId)
            .minutesSinceLastSession(client.minutesSinceLastSession)

        addExperiments(experiments, builder)

        return builder.build()
    }

    fun updateUserId(client: se.norsazo.data.model.Client, userId: String = ""): se.norsazo.data.model.Client {
        return se.norsazo.data.model.Client.Builder()
            .id(preferences.getClientId())
            .device(client.device)
            .sessionCount(client.sessionCount)
            .userId(userId)
            .minutesSinceLastSession(client.minutesSinceLastSession)
            .build()
    }

    /**
     * Maps each app Experiment to a data-model Experiment, turning a null project, experiment or
     * variant id into an empty string.
     */
    private fun addExperiments(
        experiments: List<Experiment>?,
        builder: se.norsazo.data.model.Client.Builder) {
        if (experiments != null) {
            builder.experiments(experiments.map { experiment ->
                se.norsazo.data.model.Experiment.Builder()
                    .projectId(experiment.projectId ?: "")
                    .experimentId(experiment.experimentId ?: "")
                    .variantId(experiment.variantId ?: "")
                    .build()
            })
        }
    }
}
