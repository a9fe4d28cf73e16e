package net.soltarel.littlefairy.ui.custom;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import viewmodel.EventDetailViewModel;
import viewmodel.EventNoteViewModel;
import viewmodel.EventTextViewModel;
import viewmodel.PagedListViewModel;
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
        if (modelClass == PagedListViewModel.class) {
            // parseBoolean gives false for anything but "true", ignoring case. The parseLong calls
            // below throw on null or non-numeric arguments.
            return (T) new PagedListViewModel(Boolean.parseBoolean(argument));
        } else if (modelClass == EventDetailViewModel.class) {
            return (T) new EventDetailViewModel(Long.parseLong(argument));
        } else if (modelClass == VoiceNoteViewModel.class) {
            return (T) new VoiceNoteViewModel(Long.parseLong(argument));
        } else if (modelClass == EventNoteViewModel.class) {
            return (T) new EventNoteViewModel(Long.parseLong(argument));
        } else if (modelClass == EventTextViewModel.class) {
            return (T) new EventTextViewModel(Long.parseLong(argument));
        } else {
            return super.create(modelClass);
        }
    }
}
