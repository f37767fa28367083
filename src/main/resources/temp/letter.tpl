Hello,



Best regards,
