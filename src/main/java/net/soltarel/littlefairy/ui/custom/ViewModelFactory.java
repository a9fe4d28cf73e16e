/*
 * Builds view models that need one constructor argument, taken from a single string given to the
 * factory. TeethListViewModel parses it as a boolean and the four timeline and voice-note models
 * parse it as a long. Any other class goes to NewInstanceFactory, which uses a no-argument
 * constructor.
 */
package net.soltarel.littlefairy.ui.custom;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import viewmodel.TimelineTextViewModel;
import viewmodel.TimelineWeightViewModel;
import viewmodel.TimelineHeightViewModel;
import viewmodel.TeethListViewModel;
import viewmodel.VoiceNoteViewModel;

public class ViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private String argument;
    private Application application;

    public ViewModelFactory(Application application, String argument) {
        this.application = application;
        this.argument = argument;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Classes are compared exactly, so a subclass falls through to super.create.
        if (modelClass == TeethListViewModel.class) {
            // Boolean.parseBoolean yields true only for "true" in any case; any other text, or
            // null, gives false.
            return (T) new TeethListViewModel(Boolean.parseBoolean(argument));
        } else if (modelClass == TimelineTextViewModel.class) {
            // Long.parseLong throws NumberFormatException for null or non-numeric text, so
            // creation fails for these models.
            return (T) new TimelineTextViewModel(Long.parseLong(argument));
        } else if (modelClass == VoiceNoteViewModel.class) {
            return (T) new VoiceNoteViewModel(Long.parseLong(argument));
        } else if (modelClass == TimelineWeightViewModel.class) {
            return (T) new TimelineWeightViewModel(Long.parseLong(argument));
        } else if (modelClass == TimelineHeightViewModel.class) {
            return (T) new TimelineHeightViewModel(Long.parseLong(argument));
        } else {
            return super.create(modelClass);
        }
    }
}
